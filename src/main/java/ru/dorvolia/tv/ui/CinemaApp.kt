/*
 * Draws poster cards whose images are fetched over HTTP, cached and size-limited, and hosts the
 * app root and the TV shell that moves between screens. A card's image takes the path RemotePoster
 * → rememberPosterBitmap → posterCache or loadPosterBitmap on the IO dispatcher. Failed URLs are
 * recorded in posterFailures, which PosterImage reads to decide whether to keep showing a spinner.
 * CinemaApp loads playback progress and fund promotions, hands them down through composition
 * locals, and composes the shell underneath the splash. TvShellContent holds the router and the
 * per-section states, and turns Back presses into a pop, a menu step or leaving the app. The
 * top-level open and select functions push router destinations and reset the shared menu and Back
 * flags.
 */
package ru.dorvolia.tv.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.onSubscription
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaProgress
import ru.dorvolia.tv.data.PosterUrlPolicy
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.CinemaApi
import ru.dorvolia.tv.data.CinemaBrowseType
import ru.dorvolia.tv.data.CinemaDiscoveryEntry
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaTrack
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvContentRepository
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry
import ru.dorvolia.tv.data.TvSection
import ru.dorvolia.tv.data.TvStateSync
import ru.dorvolia.tv.data.update.TvUpdateRepository
import ru.dorvolia.tv.ui.update.TvUpdateHost

@Composable
internal fun PosterCard(
    card: CinemaCard,
    open: (CinemaCard) -> Unit,
    modifier: Modifier = Modifier.width(181.dp),
    onLongClick: (() -> Unit)? = null,
) {
    // Keyed on card.id, so a card slot reused for another work starts unfocused.
    var focused by remember(card.id) { mutableStateOf(false) }
    val posterShape = RoundedCornerShape(12.dp)
    // Progress attached to the card wins; otherwise the id is looked up in the map that CinemaApp
    // provides through LocalTvProgress.
    val progress = card.progress ?: LocalTvProgress.current[card.id]
    val materialMenu = LocalTvMaterialMenu.current
    // BoxWithConstraints exposes maxWidth, which sizes the column so the poster keeps a 2:3 ratio
    // whatever width the caller passes.
    BoxWithConstraints(
        modifier = modifier
            .testTag("tv-work-${card.id}")
            .tvFocusTreatment(focused, TvFocusKind.POSTER)
            .onFocusChanged { focused = it.isFocused }
            .tvCombinedClickable({ open(card) }, { onLongClick?.invoke() ?: materialMenu(card) }),
    ) {
        // Example with the default 181dp width: 181 × 1.5 + 132 = 403.5dp in total; the 3dp
        // padding then leaves a 175dp-wide poster about 262.5dp tall.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // Fixed height keeps every card the same size.
                .height(maxWidth * 1.5f + TvPosterCaptionHeight)
                .padding(3.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(posterShape)
                    .background(TvStyle.raised),
                contentAlignment = Alignment.Center,
            ) {
                // The image is drawn first, so the progress bar and the fallback letter are
                // stacked on top of it.
                RemotePoster(card.imageUrl)
                if (progress != null) {
                    TvPosterProgress(progress, Modifier.align(Alignment.BottomCenter))
                }
                // The letter appears only when there is no URL at all; a URL whose load failed
                // leaves the raised background empty.
                if (card.imageUrl == null) {
                    Text("П", color = accent, fontSize = 52.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(11.dp))
            // Video takes precedence over audio: a card with both is labelled as video.
            Text(
                text = when {
                    card.hasVideo -> "ВИДЕО"
                    card.hasAudio -> "АУДИО"
                    else -> "МАТЕРИАЛ"
                },
                color = accent,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TvFonts.menu,
                letterSpacing = 1.2.sp,
            )
            Spacer(Modifier.height(4.dp))
            // Longer titles get a smaller font so more fits in four lines; a 60-character title,
            // for example, is over 55 but not over 90, so it gets 14sp.
            Text(
                text = card.title,
                color = TvStyle.text,
                fontSize = when { card.title.length > 90 -> 13.sp; card.title.length > 55 -> 14.sp; else -> 15.sp },
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
                maxLines = 4,
                minLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The weighted spacer takes whatever height is left inside the fixed column, which
            // pins the subtitle to the bottom of every card.
            Spacer(Modifier.weight(1f))
            Text(
                text = card.subtitle.orEmpty(),
                color = TvStyle.muted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shared by every poster in the process, so a bitmap loaded once is reused when its card is
 * composed again.
 */
private val posterCache = PosterCache()
/**
 * A snapshot-state map, so PosterImage recomposes and drops its spinner as soon as a URL is marked
 * as failed.
 */
private val posterFailures = mutableStateMapOf<String, Boolean>()
private val ink: Color get() = TvStyle.background
private val mist: Color get() = TvStyle.text
private val accent: Color get() = TvStyle.gold
/**
 * Space under the poster for the label, title and subtitle; both PosterCard and tvRailPosterWidth
 * use it to work out the card height.
 */
internal val TvPosterCaptionHeight = 132.dp

/**
 * produceState restarts whenever url changes, and the returned State starts at null until the
 * cache or the network supplies a bitmap.
 */
@Composable
internal fun rememberPosterBitmap(url: String?): State<Bitmap?> =
    produceState<Bitmap?>(initialValue = null, key1 = url) {
        // Cleared first, so a card whose URL changed does not keep showing the previous poster
        // while the new one loads.
        value = null
        if (url == null) return@produceState
        // Forget an earlier failure so the poster is tried again.
        posterFailures.remove(url)
        // Use the cached bitmap when present; otherwise load it off the main thread.
        value = posterCache.get(url) ?: withContext(Dispatchers.IO) {
            loadPosterBitmap(url)?.also { posterCache.put(url, it) }
        }
        // Remember the failure, keeping at most 128 entries.
        if (value == null) {
            // Once 128 URLs are recorded, one existing key is removed before the new one is added,
            // so the map does not grow past 128.
            if (posterFailures.size >= 128) {
                posterFailures.keys.firstOrNull()?.let(posterFailures::remove)
            }
            posterFailures[url] = true
        }
    }

/**
 * A bitmap fills the box, cropped. Without one, a faint spinner shows only while a URL exists and
 * has not been marked as failed.
 */
@Composable
internal fun PosterImage(bitmap: Bitmap?, url: String?) {
    if (bitmap != null) Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    ) else if (url != null && posterFailures[url] != true) Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            Modifier.size(20.dp),
            color = TvStyle.muted.copy(alpha = 0.35f),
            strokeWidth = 1.5.dp,
        )
    }
}

@Composable
internal fun RemotePoster(url: String?) {
    val bitmap by rememberPosterBitmap(url)
    PosterImage(bitmap, url)
}

/**
 * Returns null for a rejected URL, a non-2xx status, a non-image type, a body over 4,000,000
 * bytes, an undecodable image or any error except cancellation.
 */
private fun loadPosterBitmap(value: String): Bitmap? {
    // Redirects are followed by hand, at most three, and each target is
    // checked by PosterUrlPolicy before it is opened.
    var connection: HttpURLConnection? = null
    return try {
        // PosterUrlPolicy decides whether the URL may be fetched at all; a null answer stops the
        // load before any connection is made.
        var uri = PosterUrlPolicy.initial(value) ?: return null
        var redirectIndex = 0
        while (true) {
            if (redirectIndex >= 4) return null
            // Eight-second connect and read timeouts bound how long one hop can hold an IO thread;
            // automatic redirects are turned off so each hop passes the policy check.
            val current = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                instanceFollowRedirects = false
            }
            connection = current
            val responseCode = current.responseCode
            // 301, 302, 303, 307 and 308 are all treated as redirects; any other status falls
            // through to the success checks below.
            if (responseCode in listOf(
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308,
                )
            ) {
                // Three redirects have already been followed when redirectIndex reaches 3, so a
                // fourth one ends the load.
                if (redirectIndex == 3) return null
                uri = PosterUrlPolicy.redirect(uri, current.getHeaderField("Location")) ?: return null
                // The finished hop is closed before the next connection replaces it in connection,
                // so only the last one is left for the finally block.
                current.disconnect()
                redirectIndex++
                continue
            }
            // A declared Content-Length above the limit fails fast before anything is read; a
            // missing length (-1) passes on to the counted read.
            if (responseCode !in 200..299) return null
            if (current.contentLength > 4_000_000) return null
            val contentType = current.contentType
            // A missing Content-Type is allowed through; only an explicit non-image type is
            // rejected.
            if (contentType != null && !contentType.startsWith("image/", ignoreCase = true)) return null
            break
        }

        // connection holds the last successful hop after the loop breaks.
        val fetched = connection ?: return null
        val bytes = fetched.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Content-Length may be missing, so the size limit is also
                // enforced while reading.
                if (total > 4_000_000) return null
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        // The first decode reads only the dimensions, so no pixel memory is allocated before
        // inSampleSize is chosen.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Downsample until neither edge exceeds 1200 pixels.
        var sample = 1
        // Example: a 3000×2000 image gives 1500 at sample 2, still over 1200, then 750×500 at
        // sample 4, so it decodes at a quarter of each edge.
        while (bounds.outWidth / sample > 1_200 ||
            bounds.outHeight / sample > 1_200
        ) sample *= 2
        val decoding = BitmapFactory.Options().apply { inSampleSize = sample }
        // The second decode is the function's result; BitmapFactory returns null when the bytes
        // are not a decodable image.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decoding)
    } catch (e: CancellationException) {
        throw e
    } catch (e: OutOfMemoryError) {
        null
    } catch (e: Exception) {
        null
    } finally {
        // Errors while closing are swallowed so they cannot replace the result already chosen.
        try {
            connection?.disconnect()
        } catch (e: Exception) {
        }
    }
}

/**
 * Example: height 400dp with 100dp reserved gives (400 − 132 − 100) / 1.5 = 112dp; height 600dp
 * gives about 245dp, which is clamped down to 154dp.
 */
internal fun tvRailPosterWidth(height: Dp, reservedHeight: Dp): Dp =
    ((height - TvPosterCaptionHeight - reservedHeight) / 1.5f).coerceIn(96.dp, 154.dp)

/**
 * Корень приложения: заставка, восстановление входа, фоновая синхронизация, обновления, отзыв и
 * оболочка с меню, верхней панелью и экранами.
 */
@Composable
fun CinemaApp(
    cinemaApi: CinemaApi,
    fundApi: FundApi,
    cinemaLibraryRepository: CinemaLibraryRepository,
    contentRepository: TvContentRepository,
    playbackStore: TvPlaybackProgressStore,
    accountManager: TvAccountManager,
    stateSyncManager: TvStateSync,
    updateRepository: TvUpdateRepository,
    showSplash: Boolean,
) {
    val context = LocalContext.current
    // Restores the saved session; this also switches the progress store to its owner.
    LaunchedEffect(accountManager) { accountManager.initialize() }
    // The sync loop lives as long as the app's composition.
    LaunchedEffect(stateSyncManager) { CinemaAppSyncRunner(stateSyncManager)() }
    // Collected here so an owner change recomposes the screens that read store.ownerKey.
    val account by accountManager.state.collectAsState()
    // Progress for each work id, filled by the effect below and provided to every card through
    // LocalTvProgress.
    val progress = remember { mutableStateOf<Map<Long, CinemaProgress>>(emptyMap()) }
    // Keyed on account.userId, so a sign-in or sign-out restarts collection and reloads the
    // progress of the new owner.
    LaunchedEffect(playbackStore, account.userId) {
        // The full load runs in onSubscription, after the collector is attached, so changes
        // emitted while it is loading still reach TvProgressCollector afterwards.
        playbackStore.changes.onSubscription { progress.value = withContext(Dispatchers.IO) { TvPlaybackProgressIoLoader(playbackStore).load() } }
            .collect(TvProgressCollector(playbackStore, progress))
    }
    // Starts empty and is filled at most once per fundApi; screens read it through
    // LocalTvFundPromotions.
    val promotions = remember { mutableStateOf<List<FundCampaign>>(emptyList()) }
    LaunchedEffect(fundApi) {
        // Promotions are optional: without them the lists simply show no fund cards.
        promotions.value = try {
            withContext(Dispatchers.IO) { TvCampaignShuffler(fundApi).load() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }
    // Created once per composition of the root, from the app context.
    val review = remember { TvReviewController.forInstall(context) }
    // Written by the shell when the player is open, and read by the review host so no prompt
    // appears during playback.
    val playing = remember { mutableStateOf(false) }
    CompositionLocalProvider(
        LocalTvProgress provides progress.value,
        LocalTvFundPromotions provides promotions.value,
        LocalTvReview provides review,
    ) {
        Box(Modifier.fillMaxSize().background(TvStyle.background)) {
            // The shell is composed under the splash, so the home page loads meanwhile.
            TvShellContent(
                cinemaApi, fundApi, cinemaLibraryRepository, contentRepository, playbackStore,
                accountManager, stateSyncManager, signedIn = account.userId != null, playing = playing,
            )
            // The update host is composed only once the splash is gone, so update prompts never
            // sit on top of the splash.
            if (showSplash) {
                TvRainSplash()
            } else {
                TvUpdateHost(updateRepository)
            }
            // Passed as a lambda so the review host reads the current splash and playback flags
            // each time it checks, not the values at composition.
            TvReviewHost(canPresentOnScreen = { !showSplash && !playing.value })
        }
    }
}

/**
 * Holds all navigation state for the session and switches between the player and the
 * menu-and-screens layout, reporting playback to CinemaApp through playing.
 */
@Composable
private fun TvShellContent(
    cinemaApi: CinemaApi,
    fundApi: FundApi,
    cinemaLibraryRepository: CinemaLibraryRepository,
    contentRepository: TvContentRepository,
    playbackStore: TvPlaybackProgressStore,
    accountManager: TvAccountManager,
    stateSyncManager: TvStateSync,
    signedIn: Boolean,
    playing: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    // The router's back stack decides the screen shown; every opener below is keyed on it.
    val router = remember { TvRouter() }
    val navigation = remember { TvScreenNavigation() }
    val playback = remember { mutableStateOf<TvPlaybackRequest?>(null) }
    val menuExpanded = remember { mutableStateOf(false) }
    // A non-null section asks the navigation rail to put focus on that section's row; the rail
    // clears it through onFocusRestored.
    val restoreMenuFocus = remember { mutableStateOf<TvSection?>(null) }
    // Set when a top-bar shortcut screen is closed, so the effect below can return focus to the
    // search or account button.
    val topActionReturn = remember { mutableStateOf<TvSection?>(null) }
    // True once the next top-level Back should close the activity.
    val topBackDone = remember { mutableStateOf(false) }
    val backAtMenu = remember { mutableStateOf(false) }
    // From a section picked in the menu until focus leaves the menu.
    val menuPicked = remember { mutableStateOf(false) }
    // Attached to the top bar's search and account buttons, so focus can be moved to them from
    // code.
    val searchFocus = remember { FocusRequester() }
    val accountFocus = remember { FocusRequester() }
    // The card whose material menu is open; null means the menu overlay is hidden.
    var menuCard by remember { mutableStateOf<CinemaCard?>(null) }
    val homeState = remember { TvHomeState() }
    val catalogState = remember { TvCatalogState() }
    val blogState = remember { TvBlogState() }
    val accountPage = remember { TvAccountPageState() }
    // Search keeps one state object for the whole session, so its query and results stay when the
    // user leaves and comes back.
    val searchState = remember { CinemaLibraryState(CinemaLibrarySource.Search("")) }
    // One library state per editorial section, so focus and scroll survive switching sections.
    val sectionStates = remember { mutableMapOf<TvSection, CinemaLibraryState>() }
    // Keyed on cinemaApi, so the notices source is requested once per API instance rather than on
    // every recomposition.
    val notices = remember(cinemaApi) { cinemaApi.notices() }

    // Each opener is remembered once per router, so screens receive the same instances across
    // recompositions.
    val openWork = remember(router) { CinemaCardOpener(router) }
    val openArticle = remember(router) { TvBlogCardOpener(router) }
    val openFund = remember(router) { FundCampaignDetailOpener(router) }
    val openAuthor = remember(router) { CinemaDiscoveryOpener(router) }
    val openLibrary = remember(router) { CinemaLibraryOpener(router) }
    val openSavedAll = remember(router) { TvSavedShelfOpener(router) }
    val openSaved = remember(router) { TvSavedEntryOpener(scope, router, context, fundApi, cinemaLibraryRepository, playback) }
    val askPlay = remember { TvPlaybackOpener(playback) }
    val popScreen = remember(router) { TvScreenCloser(router, topActionReturn, topBackDone, menuExpanded, restoreMenuFocus) }
    val select = remember(router) { TvSectionSelector(homeState, router, menuExpanded, restoreMenuFocus, backAtMenu, topBackDone) }
    // Pushes the section over the current screen rather than replacing the stack, so the section
    // screen gets a Back action.
    val openSection: (TvSection) -> Unit = remember(router) { { section -> router.push(TvDestination.Section(section)) } }

    // Back at the top level: content → the menu; the menu on another section → home; home's
    // menu → leave. Once home is reached by Back the next Back leaves, unless the D-pad moved.
    val topBack: () -> Unit = {
        when {
            // Example from Popular with content focused: Back 1 opens the menu, Back 2 selects
            // Home and sets topBackDone, Back 3 closes the activity.
            topBackDone.value -> activity?.finish()
            !menuExpanded.value -> {
                navigation.enterMenu()
                backAtMenu.value = true
                topBackDone.value = router.menuSection == TvSection.HOME
            }
            router.menuSection != TvSection.HOME -> {
                select(TvSection.HOME)
                topBackDone.value = true
            }
            else -> activity?.finish()
        }
    }
    // Reassigned on every composition so the lambda always refers to the current router and state
    // holders.
    navigation.enterMenu = {
        menuExpanded.value = true
        restoreMenuFocus.value = router.menuSection
    }

    // Composed before the screens, so a screen's own Back handler wins over this one.
    BackHandler(enabled = playback.value == null) {
        // Turned off while the player is shown, leaving Back to the player screen.
        if (router.canPop) popScreen() else topBack()
    }

    // Returns focus to the top-bar item a closed shortcut was opened from.
    LaunchedEffect(topActionReturn.value) {
        val section = topActionReturn.value ?: return@LaunchedEffect
        // Three frames give the popped screen and the top bar time to compose before focus is
        // requested.
        repeat(3) { withFrameNanos {} }
        // runCatching guards against the requester not being attached yet, since
        // FocusRequester.requestFocus throws in that case.
        runCatching { (if (section == TvSection.SEARCH) searchFocus else accountFocus).requestFocus() }
        // Cleared afterwards so closing the same shortcut again changes the key and runs the
        // effect again.
        topActionReturn.value = null
    }

    // The screen of a top-level section. onBack is set when the section was pushed over another
    // screen (a shelf's "all" or a top-bar shortcut).
    @Composable
    fun SectionContent(section: TvSection, onBack: (() -> Unit)?) {
        when (section) {
            TvSection.HOME -> TvHomeScreen(
                api = cinemaApi,
                library = cinemaLibraryRepository,
                content = contentRepository,
                fundApi = fundApi,
                store = playbackStore,
                state = homeState,
                openWork = openWork,
                openBlog = openArticle,
                openFund = openFund,
                openSection = openSection,
                openLibrary = openLibrary,
                openSaved = openSaved,
                openSavedAll = openSavedAll,
            )
            // Each editorial section's state is created the first time the section is shown and is
            // reused after that.
            TvSection.START, TvSection.POPULAR, TvSection.LECTURES, TvSection.MADE, TvSection.MUSIC -> CinemaLibraryScreen(
                repository = cinemaLibraryRepository,
                state = sectionStates.getOrPut(section) { CinemaLibraryState(CinemaLibrarySource.Section(section)) },
                sectionTitle = section.title,
                onBack = onBack,
                onFundAd = openFund,
                onAuthor = openAuthor,
                titleInBar = section.hasTitleInTopBar,
                onOpen = openWork,
            )
            TvSection.SEARCH -> CinemaLibraryScreen(
                repository = cinemaLibraryRepository,
                state = searchState,
                sectionTitle = section.title,
                onBack = onBack,
                onFundAd = openFund,
                onAuthor = openAuthor,
                titleInBar = section.hasTitleInTopBar,
                onOpen = openWork,
            )
            TvSection.BLOG -> TvBlogScreen(
                repository = contentRepository,
                store = playbackStore,
                state = blogState,
                open = openArticle,
                onFundAd = openFund,
                titleInBar = section.hasTitleInTopBar,
            )
            // Video and Audio browse the catalogue by the section's slug instead of by the section
            // itself.
            TvSection.VIDEO, TvSection.AUDIO -> CinemaLibraryScreen(cinemaLibraryRepository, sectionStates.getOrPut(section) { CinemaLibraryState(CinemaLibrarySource.Catalog(section.slug)) }, section.title, onBack, openFund, openAuthor, section.hasTitleInTopBar, openWork)
            TvSection.CATALOG -> TvCatalogScreen(
                repository = cinemaLibraryRepository,
                state = catalogState,
                titleInBar = section.hasTitleInTopBar,
                open = openAuthor,
            )
            // The fund's own Back leaves its list the way Back leaves any section.
            TvSection.FUND -> FundScreen(api = fundApi, initialCampaign = null, onExit = onBack ?: topBack)
            // Settings has no Back action of its own here, so Back goes to the shell's handler.
            TvSection.SETTINGS -> TvSettingsScreen(store = playbackStore)
            TvSection.ACCOUNT -> TvAccountScreen(
                account = accountManager,
                sync = stateSyncManager,
                store = playbackStore,
                page = accountPage,
                openAll = openSavedAll,
                openSaved = openSaved,
            )
        }
    }

    val request = playback.value
    // Written after a successful composition, so CinemaApp sees the player flag only for a frame
    // that was actually applied.
    SideEffect { playing.value = request != null }
    CompositionLocalProvider(
        LocalTvNavigation provides navigation,
        LocalTvMaterialMenu provides { card -> menuCard = card },
    ) {
        if (request != null) {
            // The player replaces the shell; every shell state above is kept for the way back.
            TvPlaybackScreen(request, playbackStore, cinemaLibraryRepository, onBack = { playback.value = null })
        } else {
            // Keeps the viewport pinned only while Home's root screen or the account page report a
            // pinned heading; every other screen scrolls freely.
            TvFocusPolicy(pinViewport = {
                when (router.section) {
                    TvSection.HOME -> router.current is TvDestination.Root && homeState.railNavigation.headingPinned
                    TvSection.ACCOUNT -> accountPage.rails.headingPinned
                    else -> false
                }
            }) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .tvSceneBackground()
                        .onPreviewKeyEvent(remember { TvTopBackKeyHandler(topBackDone) }),
                ) {
                    // The content keeps the collapsed menu's width; the expanding menu covers it.
                    Column(Modifier.fillMaxSize().padding(start = 64.dp)) {
                        // Read once per composition so the top bar, the banner and the screen all
                        // use the same destination.
                        val current = router.current
                        val shown = router.section
                        // Only top-level destinations may show a section title in the top bar;
                        // works, libraries, saved shelves, campaigns and articles never do.
                        val titled = current is TvDestination.Root || current is TvDestination.Section || current is TvDestination.Shortcut
                        TvTopBar(
                            title = shown.takeIf { titled && it.hasTitleInTopBar }?.title,
                            active = shown,
                            signedIn = signedIn,
                            search = searchFocus,
                            account = accountFocus,
                            open = { section -> router.push(TvDestination.Shortcut(section)) },
                        )
                        TvScreenViewport(
                            // A section picked in the menu keeps focus on its row: a screen that loads
                            // meanwhile may not pull focus in, while a D-pad move still enters it.
                            Modifier.fillMaxWidth().weight(1f).focusProperties {
                                onEnter = { if (menuPicked.value && requestedFocusDirection == FocusDirection.Enter) cancelFocusChange() }
                            },
                            topActions = { runCatching { searchFocus.requestFocus() } },
                        ) {
                            // Inside the viewport, so Up from the top of a screen reaches the banner's button.
                            Column {
                                TvSiteBanner(notices, shown)
                                Box(Modifier.weight(1f)) {
                                    // key(current) gives each destination its own composition, so
                                    // state a screen keeps with remember is dropped when it is
                                    // left; state that must survive is held in the objects above
                                    // or in the destination itself.
                                    key(current) {
                                        when (current) {
                                            is TvDestination.Root -> SectionContent(current.section, null)
                                            is TvDestination.Section -> SectionContent(current.section, popScreen)
                                            is TvDestination.Shortcut -> SectionContent(current.section, popScreen)
                                            is TvDestination.Work -> CinemaWorkScreen(
                                                repository = cinemaLibraryRepository,
                                                progressStore = playbackStore,
                                                card = current.card,
                                                onBack = popScreen,
                                                onOpen = openWork,
                                                onCategory = openAuthor,
                                                onPlay = askPlay,
                                                state = current.state,
                                            )
                                            is TvDestination.Library -> CinemaLibraryScreen(
                                                repository = cinemaLibraryRepository,
                                                state = current.state,
                                                sectionTitle = (current.state.source as? CinemaLibrarySource.Local)?.title ?: shown.title,
                                                onBack = popScreen,
                                                onFundAd = openFund,
                                                onAuthor = openAuthor,
                                                titleInBar = false,
                                                onOpen = openWork,
                                            )
                                            is TvDestination.Saved -> TvSavedShelfScreen(route = current, store = playbackStore, open = openSaved)
                                            is TvDestination.Campaign -> FundScreen(api = fundApi, initialCampaign = current.campaign, onExit = popScreen)
                                            is TvDestination.Article -> TvArticleScreen(
                                                repository = contentRepository,
                                                store = playbackStore,
                                                initial = current.card,
                                                onBack = popScreen,
                                                onPlay = askPlay,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Composed after the content column, so the expanded rail is drawn over the
                    // content.
                    TvNavigationRail(
                        current = router.menuSection,
                        focusSection = restoreMenuFocus.value,
                        onFocusRestored = { restoreMenuFocus.value = null },
                        select = { menuPicked.value = true; select(it) },
                        expanded = menuExpanded.value,
                        onMenuFocus = { menuExpanded.value = it; if (!it) menuPicked.value = false },
                        onMenuIntent = { menuExpanded.value = true },
                    )
                }
            }
        }
        // Outside the player/shell branch, so the material menu can stay open whichever of the two
        // is shown.
        menuCard?.let { card ->
            TvMaterialActions(
                card = card,
                store = playbackStore,
                close = { menuCard = null },
                beginning = { scope.launch { PlaybackLoader(card, cinemaLibraryRepository, playback, router, ::openWork).load() } },
            )
        }
    }
}

// Navigation of the shell.

internal fun openWork(router: TvRouter, card: CinemaCard) {
    // Pushes the work page onto the router's stack; popScreen returns to the screen it was opened
    // from.
    router.push(TvDestination.Work(card))
}

internal fun openArticle(router: TvRouter, card: TvBlogCard) {
    router.push(TvDestination.Article(card))
}

internal fun openFund(router: TvRouter, campaign: FundCampaign) {
    router.push(TvDestination.Campaign(campaign))
}

/** Authors, categories and collections open as a library of their works. */
internal fun openAuthor(router: TvRouter, entry: CinemaDiscoveryEntry) {
    router.push(TvDestination.Library(CinemaLibraryState(CinemaLibrarySource.Browse(entry))))
}

internal fun openLibrary(router: TvRouter, source: CinemaLibrarySource) {
    router.push(TvDestination.Library(CinemaLibraryState(source)))
}

internal fun openSavedAll(router: TvRouter, later: Boolean) {
    router.push(TvDestination.Saved(later))
}

/**
 * Any non-null request makes the shell render the player in place of the screens until its onBack
 * clears it.
 */
internal fun askPlay(playback: MutableState<TvPlaybackRequest?>, request: TvPlaybackRequest) {
    playback.value = request
}

/**
 * Closes the top screen. The screen below restores its own focus; a closed top-bar shortcut
 * hands focus back to its top-bar item.
 */
internal fun popScreen(
    router: TvRouter,
    topActionReturn: MutableState<TvSection?>,
    topBackDone: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    restoreMenuFocus: MutableState<TvSection?>,
) {
    // Read before pop, since the router's current destination changes once it is popped.
    val leaving = router.current
    // Flags are reset only when pop succeeded, so a pop that does not change the stack leaves menu
    // and Back state as they were.
    if (router.pop()) {
        topBackDone.value = false
        menuExpanded.value = false
        restoreMenuFocus.value = null
        // Only a top-bar shortcut hands focus back to its button; other screens rely on the screen
        // below to restore focus.
        if (leaving is TvDestination.Shortcut) topActionReturn.value = leaving.section
    }
}

/** A section picked in the menu replaces every screen; focus stays on its menu row. */
internal fun select(
    home: TvHomeState,
    router: TvRouter,
    menuExpanded: MutableState<Boolean>,
    restoreMenuFocus: MutableState<TvSection?>,
    backAtMenu: MutableState<Boolean>,
    topBackDone: MutableState<Boolean>,
    section: TvSection,
) {
    // Home opened from the menu starts at its top, not at an item opened earlier.
    if (section == TvSection.HOME) home.returnPending = false
    // Clearing topBackDone and backAtMenu means the next top-level Back goes through the menu step
    // again instead of leaving the app.
    router.select(section)
    menuExpanded.value = true
    restoreMenuFocus.value = section
    backAtMenu.value = false
    topBackDone.value = false
}

/** Opens a saved item by its collection: works, files, authors, campaigns or articles. */
internal fun openSaved(
    scope: CoroutineScope,
    router: TvRouter,
    context: Context,
    fundApi: FundApi,
    library: CinemaLibraryRepository,
    playback: MutableState<TvPlaybackRequest?>,
    entry: TvSavedEntry,
) {
    // entry.key names the saved collection and decides how the item opens; unknown keys fall back
    // to the external href.
    val json = entry.json
    // Titles are stored under either key; name is used only when title is blank.
    val title = json.optString("title").ifBlank { json.optString("name") }
    when (entry.key) {
        "media_favorites", "media_watch_later" -> entry.card()?.let { openWork(router, it) }
        "dorvolia_favorites", "dorvolia_watch_later" -> {
            // A saved entry that cannot become a card is opened through its href outside the
            // shell.
            val card = entry.card() ?: return openTvExternal(context, json.optString("href"))
            scope.launch {
                try {
                    // The full work is loaded on the IO dispatcher so the matching playable track
                    // can be found.
                    val work = withContext(Dispatchers.IO) { SavedWorkLoader(library, card).work() }
                    // The saved file is looked up by its key among the work's playable tracks.
                    fun saved(track: CinemaTrack) = track.fileId?.toString() == entry.id || track.id == entry.id
                    // A match among the video tracks selects the video list; otherwise the audio
                    // list is searched. Example: entry.id "42" matches a track whose fileId is 42.
                    val video = work.video.any(::saved)
                    // The index is taken within the playable tracks only, because that list is
                    // what the player receives.
                    val tracks = (if (video) work.video else work.audio).filter { it.playbackUrl != null }
                    val index = tracks.indexOfFirst(::saved)
                    // When the saved file is not found or not playable, the work page opens
                    // instead of the player.
                    if (index >= 0) playback.value = TvPlaybackRequest(work, tracks, index, video) else openWork(router, card)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed load also falls back to the work page rather than showing an error.
                    openWork(router, card)
                }
            }
        }
        "media_author_favorites" -> entry.id.toLongOrNull()?.let { id ->
            openAuthor(router, CinemaDiscoveryEntry(id, CinemaBrowseType.AUTHOR, title, null, listOf("thumbUrl", "imageUrl", "image").map(json::optString).firstOrNull { it.startsWith("https://") }))
        }
        "dorvolia_campaign_favorites", "dorvolia_campaign_later" -> scope.launch {
            try {
                // The campaign is fetched on the IO dispatcher before its page is pushed; on
                // failure the user sees a toast and stays where they were.
                openFund(router, withContext(Dispatchers.IO) { CampaignLoader(fundApi, entry).campaign() })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(context, AppErrorMessage.from(e), Toast.LENGTH_SHORT).show()
            }
        }
        "dorvolia_article_favorites", "dorvolia_article_later" -> {
            // Article entries store their link as either url or href; with neither, nothing opens.
            val url = json.optString("url").ifBlank { json.optString("href") }
            if (url.isNotBlank()) {
                val image = listOf("thumbUrl", "imageUrl", "image").map(json::optString).firstOrNull { it.startsWith("https://") }
                openArticle(router, TvBlogCard(null, title, json.optString("subtitle").ifBlank { null }, image, url))
            }
        }
        else -> openTvExternal(context, json.optString("href"))
    }
}
