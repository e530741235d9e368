/*
 * Shows one fund campaign on TV: a loading or error message until a FundDetail arrives, then a
 * poster with title, money panel, donate action, photo strip, story text and document links. The
 * photo list is built from the detail and shared by three consumers: the poster state, the
 * thumbnail row and the full-screen FundPhotoSlider. Clicking a thumbnail sets both the poster URL
 * and the lightbox index. A non-null index opens the slider, and Back or dialog dismissal clears
 * it. Focus starts on the donate button, and pressing down from it moves to the first thumbnail.
 */
package ru.dorvolia.tv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.FundDetail

/**
 * The caller owns detail, loading and error; this screen keeps only the chosen poster and the open
 * lightbox index. Once detail is non-null it is drawn whatever loading or error say, so a reload
 * keeps the old content on screen.
 */
@Composable
fun FundDetailScreen(
    campaign: FundCampaign,
    detail: FundDetail?,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onDonate: () -> Unit,
) {
    val donateFocus = remember { FocusRequester() }
    val photoFocus = remember { FocusRequester() }
    val scrollState = rememberScrollState()
    val context = LocalContext.current
    // The first lambda is true only when the column is scrolled to the top. The block scrolls back
    // to 0 and hands focus to the donate button.
    RegisterTvScreen({ scrollState.value == 0 }) {
        tvInitialFocus(donateFocus) { scrollState.scrollTo(0) }
    }
    // Cover first, then the gallery; empty until the detail is loaded
    val photos = detail?.let { listOfNotNull(it.imageUrl ?: campaign.imageUrl).plus(it.gallery) }
        ?.distinct()
        ?: emptyList()
    // Keyed on campaign.id and detail?.id, so a new campaign or a freshly loaded detail resets the
    // poster. While detail is null, photos is empty, so this starts as null and posterSource falls
    // back to campaign.imageUrl. When the detail id changes from null to a value, the state is
    // rebuilt with the first photo.
    var posterUrl by remember(campaign.id, detail?.id) { mutableStateOf(photos.firstOrNull()) }
    // Null means the slider is closed. It is reset on the same keys, so a new detail never opens
    // with a stale index.
    var lightboxIndex by remember(campaign.id, detail?.id) { mutableStateOf<Int?>(null) }
    // Enabled only while the slider is open, so Back closes the slider before it can leave the
    // screen.
    BackHandler(lightboxIndex != null) { lightboxIndex = null }

    // Runs again when any key changes, for example when the detail loads and donation turns
    // available. The condition matches the one that draws the button, so donateFocus is only
    // requested while it is attached.
    LaunchedEffect(campaign.id, detail?.id, campaign.donation.available, detail?.donationAvailable) {
        if (campaign.donation.available && detail?.donationAvailable == true) {
            tvInitialFocus(donateFocus) { scrollState.scrollTo(0) }
        }
    }

    val posterSource = posterUrl ?: campaign.imageUrl
    val poster = rememberPosterBitmap(posterSource)

    Box(modifier = Modifier.fillMaxSize()) {
        TvArtworkBackdrop(poster.value)
        Column(modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(32.dp)) {
            when {
                // Loading is checked before error, so while both are set and no detail exists, the
                // loading text wins.
                loading && detail == null -> FundMessage("Загружаем историю…")
                error != null && detail == null -> FundMessage(error, "Повторить", onRetry)
                detail != null -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(30.dp),
                    ) {
                        Box(
                            modifier = Modifier.width(215.dp).height(300.dp).clip(fundShape)
                                .background(fundPanelLight),
                            contentAlignment = Alignment.Center,
                        ) {
                            PosterImage(poster.value, posterSource)
                            // The letter is drawn whenever posterUrl is null, which happens when
                            // the loaded detail yields no photos at all.
                            if (posterUrl == null) Text("П", color = fundAccent, fontSize = 72.sp)
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text("ФОНД «ПРЕДАНИЕ»  /  ИСТОРИЯ ПОМОЩИ", color = TvStyle.goldSoft, fontSize = 11.sp, fontFamily = TvFonts.menu, letterSpacing = 1.6.sp)
                            Spacer(Modifier.height(8.dp))
                            Text(detail.title, color = fundWhite, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = TvFonts.heading, lineHeight = 39.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            detail.subtitle?.let { Text(it, color = fundMuted, fontSize = 17.sp, modifier = Modifier.padding(top = 8.dp), maxLines = 2, overflow = TextOverflow.Ellipsis) }
                            // Region and program are joined with a dot, and the line is skipped
                            // when both are null. For example, region "A" with no program gives
                            // "A", while two nulls give "" and draw nothing.
                            listOfNotNull(detail.region, detail.programTitle).joinToString(" · ").takeIf { it.isNotBlank() }?.let {
                                Text(it, color = fundAccent, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Spacer(Modifier.height(20.dp))
                            FundFinancialPanel(detail.financial)
                            Spacer(Modifier.height(18.dp))
                            if (campaign.donation.available && detail.donationAvailable) {
                                // Down goes to the first thumbnail only when photos.size > 1. That
                                // is the same test that builds the row, so photoFocus is attached
                                // whenever it is used.
                                FundAction("Помочь", onDonate, Modifier.focusRequester(donateFocus).focusProperties {
                                    if (photos.size > 1) down = photoFocus
                                })
                            } else {
                                Text("Пожертвование на ТВ для этого сбора недоступно", color = fundMuted, fontSize = 14.sp)
                            }
                            if (!detail.story.isNullOrBlank() || !detail.summary.isNullOrBlank()) {
                                Text("История ниже · листайте пультом", color = fundMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
                            }
                        }
                    }

                    // A single photo appears only as the poster; the strip needs at least two.
                    if (photos.size > 1) {
                        Spacer(Modifier.height(24.dp))
                        Text("Фотографии", color = fundWhite, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = TvFonts.heading)
                        Spacer(Modifier.height(11.dp))
                        TvFocusRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Only index 0 carries photoFocus, the target of down from the donate
                        // button. A click keeps the picked photo as the poster even after the
                        // slider closes.
                        itemsIndexed(photos) { index, url ->
                            Box(
                                modifier = Modifier.then(if (index == 0) Modifier.focusRequester(photoFocus) else Modifier)
                                    .width(86.dp).height(112.dp).tvButton(
                                        shape = fundShape,
                                        onClick = {
                                            posterUrl = url
                                            lightboxIndex = index
                                        },
                                    )
                                    .clip(fundShape).background(fundPanelLight),
                                contentAlignment = Alignment.Center,
                            ) {
                                PosterImage(rememberPosterBitmap(url).value, url)
                            }
                        }
                        }
                    }

                    (detail.story?.takeIf { it.isNotBlank() } ?: detail.summary)
                        ?.takeIf { it.isNotBlank() }
                        ?.let {
                            // Reached with the story when it is non-blank, otherwise with the
                            // summary when that is non-blank. When both are null or blank, no
                            // spacer or description is added.
                            Spacer(Modifier.height(28.dp))
                            TvExpandableDescription(it)
                        }

                    if (detail.documents.isNotEmpty()) {
                        Spacer(Modifier.height(24.dp))
                        Text("Документы", color = TvStyle.text, fontSize = 23.sp, fontFamily = TvFonts.heading)
                        // Each document is destructured into a display name and a URL, and each
                        // one gets its own button.
                        detail.documents.forEach { (name, url) ->
                            Spacer(Modifier.height(9.dp))
                            // The current context is captured above, so the click can hand the URL
                            // to openTvExternal outside composition.
                            TvButton("↗  $name", { openTvExternal(context, url) })
                        }
                    }
                    Spacer(Modifier.height(72.dp))
                }
            }
        }

        // The slider gets the same photos list that produced the index, so the index fits that
        // list.
        lightboxIndex?.let { index ->
            FundPhotoSlider(photos = photos, initial = index, onClose = { lightboxIndex = null })
        }
    }
}

/**
 * Precondition: photos must not be empty. With an empty list, coerceIn(0, -1) throws, and
 * photos[currentIndex] has nothing to read.
 */
@Composable
fun FundPhotoSlider(
    photos: List<String>,
    initial: Int,
    onClose: () -> Unit,
) {
    // Clamps a stray start index; for example, initial 5 with 3 photos gives 2. It is keyed on
    // initial and photos, so reopening with a new start or list resets the position.
    var currentIndex by remember(initial, photos) { mutableStateOf(initial.coerceIn(0, photos.lastIndex)) }
    val focusRequester = remember { FocusRequester() }
    // Loaded for the current index, so every step left or right requests the bitmap for the new
    // URL.
    val currentPhoto = rememberPosterBitmap(photos[currentIndex])
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Keys are read in the preview pass on the focusable outer box, so arrows change the photo
        // instead of moving focus.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.86f))
                .onPreviewKeyEvent { event ->
                    if (event.nativeKeyEvent.action != AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionRight, Key.MediaNext, Key.ChannelUp -> {
                            // Wraps forward: with 3 photos, index 2 goes to 0.
                            currentIndex = (currentIndex + 1) % photos.size
                            true
                        }
                        Key.DirectionLeft, Key.MediaPrevious, Key.ChannelDown -> {
                            // Adding size keeps the value non-negative before the modulo. With
                            // index 0 and size 3, (0 - 1 + 3) % 3 = 2, the last photo.
                            currentIndex = (currentIndex - 1 + photos.size) % photos.size
                            true
                        }
                        else -> false
                    }
                }
                .focusRequester(focusRequester)
                .focusable(),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .fillMaxHeight(0.82f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(fundPanelLight),
            ) {
                // Nothing is drawn inside the panel until the bitmap for the current photo is
                // ready.
                currentPhoto.value?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // The counter is 1-based; the third of five photos reads "3 / 5".
            Text(
                "${currentIndex + 1} / ${photos.size}   ·   ← / → листать   ·   Back закрыть",
                color = Color.White,
                fontSize = 14.sp,
                fontFamily = TvFonts.menu,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp),
            )
        }
        // Waits one frame so the focus request runs after the dialog content, which holds
        // focusRequester, has been composed.
        LaunchedEffect(Unit) { withFrameNanos { }; focusRequester.requestFocus() }
    }
}
