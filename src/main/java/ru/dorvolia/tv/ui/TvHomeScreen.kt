/*
 * Builds the TV home screen and loads its data. One effect fills the shelves once per request. It
 * runs the load under a four-permit semaphore and marks the state loaded only after every child
 * coroutine has finished. A second effect watches the playback store. On each change it rereads
 * the saved entries and rebuilds the continue-watching, continue-listening and continue-reading
 * rows through refresh. The shelf composable then draws everything from the shared TvHomeState,
 * and loadWithSlot records or clears a per-key error around each guarded load.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import ru.dorvolia.tv.data.AppApiException
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.CinemaApi
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaHomeStats
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaProgress
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvContentRepository
import ru.dorvolia.tv.data.TvFilePosition
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry
import ru.dorvolia.tv.data.TvSection

import java.util.concurrent.CancellationException

/**
 * Maps Long ids to CinemaProgress. The default is an empty map, so reading it outside any provider
 * yields no progress rather than failing.
 */
internal val LocalTvProgress = staticCompositionLocalOf<Map<Long, CinemaProgress>> { emptyMap() }

@Composable
internal fun TvHomeScreen(
    api: CinemaApi,
    library: CinemaLibraryRepository,
    content: TvContentRepository,
    fundApi: FundApi,
    store: TvPlaybackProgressStore,
    state: TvHomeState,
    openWork: (CinemaCard) -> Unit,
    openBlog: (TvBlogCard) -> Unit,
    openFund: (FundCampaign) -> Unit,
    openSection: (TvSection) -> Unit,
    openLibrary: (CinemaLibrarySource) -> Unit = {},
    openSaved: (TvSavedEntry) -> Unit = {},
    openSavedAll: (Boolean) -> Unit = {}
) {
    // The effect restarts when api, library or state.request changes. Changes to content or
    // fundApi alone do not restart it.
    LaunchedEffect(api, library, state.request) {
        // Once loaded is set, recomposition or a restarted effect skips the network work until
        // something else clears the flag.
        if (state.loaded) return@LaunchedEffect
        val contentLimiter = Semaphore(permits = 4)
        coroutineScope {
            // coroutineScope suspends until every coroutine launched inside has finished. If the
            // load throws or is cancelled, the next line is skipped, loaded stays false, and a
            // later run retries.
            loadTvHome(
                editorial = listOf(TvSection.MUSIC, TvSection.LECTURES, TvSection.MADE, TvSection.POPULAR, TvSection.START),
                state = state,
                api = api,
                slots = contentLimiter,
                library = library,
                content = content,
                fundApi = fundApi
            )
        }
        state.loaded = true
    }

    // The effect is keyed on ownerKey, so switching owner restarts collection against the new
    // owner's data.
    LaunchedEffect(store, store.ownerKey) {
        // The up-front read runs once subscribed, so a change while it loads is not lost.
        store.changes.onSubscription { emit(Unit) }.collect {
            // Saved entries are reread before refresh, so both come from the same change signal.
            state.saved = store.saved()
            refresh(store, state, library)
        }
    }

    TvHomeShelves(
        state = state,
        sections = listOf(TvSection.MUSIC, TvSection.LECTURES, TvSection.MADE, TvSection.POPULAR, TvSection.START),
        railNavigation = state.railNavigation,
        openWork = openWork,
        openBlog = openBlog,
        openFund = openFund,
        openSection = openSection,
        openLibrary = openLibrary,
        store = store,
        openSaved = openSaved,
        openSavedAll = openSavedAll
    )
}

@Composable
internal fun TvMissionStatement(
    stats: CinemaHomeStats?,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    openFund: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .tvFocusTreatment(focused, TvFocusKind.TEXT)
            .onFocusChanged { focused = it.isFocused }
            .tvClickable(onClick = openFund)
            .padding(horizontal = 6.dp, vertical = 3.dp)
    ) {
        Text(
            "Мы — благотворительный мультимедийный православный проект, работающий с 2005 года.",
            color = if (focused) TvStyle.text else TvStyle.muted,
            fontFamily = TvFonts.heading,
            fontSize = 14.sp,
            lineHeight = if (compact) 18.sp else 20.sp
        )
        // The box keeps a fixed height whether stats is null or present, so the text above keeps
        // its place when stats arrive.
        Box(Modifier.height(if (compact) 27.dp else 30.dp).padding(top = if (compact) 1.dp else 4.dp)) {
            stats?.let {
                // Group the digits by thousands with spaces.
                val helped = it.expensesCount.toString().reversed().chunked(3).joinToString(" ").reversed()
                Text(
                    "За это время мы помогли $helped людям на сумму ${it.totalIncomeFormatted} рублей, выпустили более ${it.audiobookCount} аудиокниг, опубликовали свыше ${it.articleCount} статей и организовали свыше ${it.lectureCount} лекций.",
                    color = TvStyle.muted,
                    fontFamily = TvFonts.body,
                    fontSize = 10.sp,
                    lineHeight = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
internal fun TvShelfHeading(title: String, loading: Boolean = false) {
    // The placeholder gets the same padding, font and size as the real heading, so the heading
    // occupies a similar footprint while loading.
    if (loading) {
        TvLoadingPlaceholder(
            title,
            Modifier.padding(start = 32.dp, end = 32.dp, bottom = 6.dp),
            TvFonts.heading,
            23.sp
        )
        return
    }
    Text(
        title,
        modifier = Modifier.padding(start = 32.dp, end = 32.dp, bottom = 6.dp),
        color = TvStyle.text,
        fontFamily = TvFonts.heading,
        fontSize = 23.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
internal fun TvFundPreview(card: FundCampaign, modifier: Modifier = Modifier, open: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .width(340.dp)
            .height(148.dp)
            .tvFocusTreatment(focused, TvFocusKind.CARD)
            .clip(RoundedCornerShape(14.dp))
            .background(TvStyle.surface)
            .onFocusChanged { focused = it.isFocused }
            .tvClickable(onClick = open)
    ) {
        Box(Modifier.width(98.dp).fillMaxHeight()) { RemotePoster(card.imageUrl) }
        Column(Modifier.weight(1f).padding(15.dp)) {
            Text("ФОНД ПРЕДАНИЕ", color = TvStyle.gold, fontSize = 10.sp, letterSpacing = 1.sp)
            Text(
                card.title,
                modifier = Modifier.padding(top = 6.dp),
                color = TvStyle.text,
                fontFamily = TvFonts.heading,
                fontSize = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            (card.summary ?: card.subtitle ?: card.region)?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 6.dp),
                    color = TvStyle.muted,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text("Помочь  →", modifier = Modifier.padding(top = 8.dp), color = TvStyle.goldSoft, fontSize = 13.sp)
        }
    }
}

/**
 * Reads the continue positions and matches each id to a card, using cached cards first and
 * fetching only the missing ones. It then publishes the three rows to state.
 */
internal suspend fun refresh(store: TvPlaybackProgressStore, state: TvHomeState, library: CinemaLibraryRepository) {
    // The owner is captured before loading, both to tag newly cached cards and to detect an owner
    // switch afterwards.
    val ownerKey = store.ownerKey
    val result = withContext(Dispatchers.IO) {
        val video = store.continueWorks("video")
        val audio = store.continueWorks("audio")
        // An id in both lists is looked up once. With video [1, 2] and audio [2, 3], ids is [1, 2,
        // 3]. If cards 1 and 2 are cached, only [3] is fetched.
        val ids = (video + audio).map { it.first }.distinct()
        val cached = store.cachedCards(ids)
        val missing = ids - cached.map { it.id }.toSet()
        val refreshed = if (missing.isEmpty()) {
            cached
        } else {
            try {
                val fetched = library.cards(missing)
                store.cacheCards(ownerKey, fetched)
                cached + fetched
            } catch (e: CancellationException) {
                throw e
            } catch (e: AppApiException) {
                // On an API failure only cached cards are used. Works without a card are then
                // dropped by mapNotNull below.
                cached
            }
        }
        val cards = refreshed.associateBy { it.id }
        // Each surviving card is copied with its own progress and kind, so the same card can
        // appear in the video and audio rows with different positions.
        fun works(positions: List<Pair<Long, TvFilePosition>>, kind: String) = positions.mapNotNull { (id, position) ->
            cards[id]?.copy(progress = CinemaProgress(positionSeconds = position.timeSeconds, durationSeconds = position.durationSeconds, completed = position.finished, kind = kind))
        }
        Triple(works(video, "video"), works(audio, "audio"), store.continueArticles())
    }
    // Drop the result if the owner changed while it was loading.
    if (ownerKey == store.ownerKey) {
        state.continueVideo = result.first
        state.continueAudio = result.second
        state.continueBlog = result.third
        // continueLoaded is set only together with the three rows, and never for a discarded
        // owner.
        state.continueLoaded = true
    }
}

/**
 * The semaphore limits how many guarded blocks run at once. A success clears the key's earlier
 * error, and a failure stores it under the same key.
 */
internal suspend fun loadWithSlot(semaphore: Semaphore, state: TvHomeState, key: String, block: suspend () -> Unit) {
    semaphore.withPermit {
        try {
            block()
            state.errors.remove(key)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.errors[key] = AppErrorMessage.from(e)
        }
    }
}
