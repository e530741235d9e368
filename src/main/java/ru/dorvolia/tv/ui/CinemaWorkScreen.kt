/*
 * Shows one cinema work on a TV screen. It loads the work and its rating off the main thread, then
 * lays out the poster, title, star rating, author and category links, play chips, description,
 * video and audio track sections and related works in one focusable column. TvWorkScreenState ties
 * these together. It caches the loaded work, holds the column and row scroll states and the focus
 * requesters, and records which element to refocus after the viewer returns from playback or
 * another page. Until a work arrives the screen shows a loading placeholder, or an error with a
 * retry chip that forces a fresh load. Playback, category and related-work navigation leave
 * through the callbacks.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaDiscoveryEntry
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaRating
import ru.dorvolia.tv.data.TvPlaybackProgressStore

/**
 * Callers can pass a TvWorkScreenState kept outside this composable, so the loaded work, scroll
 * positions and return focus survive leaving and re-entering the screen; the default lives only as
 * long as this composition.
 */
@Composable
fun CinemaWorkScreen(
    repository: CinemaLibraryRepository,
    progressStore: TvPlaybackProgressStore,
    card: CinemaCard,
    onBack: () -> Unit,
    onOpen: (CinemaCard) -> Unit,
    onCategory: (CinemaDiscoveryEntry) -> Unit,
    onPlay: (TvPlaybackRequest) -> Unit,
    state: TvWorkScreenState = remember { TvWorkScreenState() },
) {
    // Seeded from the cached work, so a return to the screen draws the content at once instead of
    // the loading placeholder; the error, retry counter and both rating values below reset
    // whenever card.id changes.
    val work = remember(card.id, state) { mutableStateOf(state.loadedWork) }
    val error = remember(card.id) { mutableStateOf<String?>(null) }
    // A counter rather than a flag: each Retry press changes its value, which restarts the load
    // effect keyed on it.
    val retryRequest = remember(card.id) { mutableStateOf(0) }
    val rating = remember(card.id) { mutableStateOf<CinemaRating?>(null) }
    // The viewer's own vote in this session; 0 means no vote yet, which TvRating treats as "show
    // the average".
    val myRating = remember(card.id) { mutableStateOf(0) }
    val workScope = rememberCoroutineScope()

    val firstVideoFocus = state.requester("watch")
    val firstAudioFocus = state.requester("listen")
    // Rebuilt only when the work instance changes; both holders are null while loading, so the
    // content branch below stays hidden until they exist.
    val videoTracks = remember(work.value) { work.value?.let { TvWorkTracks(it.video) } }
    val audioTracks = remember(work.value) { work.value?.let { TvWorkTracks(it.audio) } }
    // Picks the first focus target in the order watch, listen, retry. While loading or on error
    // both track holders are null, isNullOrEmpty is true for each, and the retry requester is
    // chosen.
    val initialFocus =
        if (!videoTracks?.queue.isNullOrEmpty()) {
            firstVideoFocus
        } else if (!audioTracks?.queue.isNullOrEmpty()) {
            firstAudioFocus
        } else {
            state.requester("retry")
        }
    // The lambda reads the column state each time it is called, so the answer follows the current
    // scroll position, not the value at composition.
    val canWorkGoBack = remember(state) { { !state.list.canScrollBackward } }
    val workInitialFocus =
        remember(initialFocus, state) {
            // Wrapped as a suspend lambda so the registered action scrolls the column back to its
            // first item and moves focus to initialFocus.
            suspend { tvInitialFocus(initialFocus) { state.list.scrollToItem(0) } }
        }
    RegisterTvScreen(canWorkGoBack, workInitialFocus)

    LaunchedEffect(repository, card.id, retryRequest.value) {
        // A cached work is reused only on the first run. Once Retry has been pressed the counter
        // is at least 1 and the cache is bypassed; for example, 0 → 1 after one press forces
        // loadCinemaWork again.
        if (state.loadedWork != null && retryRequest.value == 0) {
            work.value = state.loadedWork
            return@LaunchedEffect
        }
        try {
            // The repository call runs on the IO dispatcher, and the result is written to the
            // shared state first so a later recomposition or return finds it cached.
            val loadedWork = withContext(Dispatchers.IO) { loadCinemaWork(repository, card) }
            state.loadedWork = loadedWork
            work.value = loadedWork
            error.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (loadError: Exception) {
            // Any other failure becomes a message string while work keeps its previous value, so
            // with no cached work the error branch with the Retry chip appears.
            error.value = AppErrorMessage.from(loadError)
        }
    }

    LaunchedEffect(repository, card.id) {
        // Loaded separately from the work, so the stars can show before or after the work arrives;
        // a null result leaves TvRating showing its prompt text.
        rating.value = withContext(Dispatchers.IO) { loadCinemaRating(repository, card) }
    }

    LaunchedEffect(card.id, work.value?.id) {
        // state.initialized limits the initial focus and scroll-to-top to once per state object,
        // so a return does not reset the position; the return effect below sets focus in that
        // case.
        if (work.value == null || state.initialized) return@LaunchedEffect
        tvInitialFocus(initialFocus) { state.list.scrollToItem(0) }
        state.initialized = true
    }

    LaunchedEffect(card.id, work.value?.id, state.returnPending) {
        // Restoring the remembered focus waits until the work is loaded and initial focus is done.
        // Clearing `returnPending` makes it run once per return. Where the remembered element is
        // gone, focus goes where the screen starts.
        if (work.value != null && state.initialized && state.returnPending) {
            if (!state.restore()) tvInitialFocus(initialFocus) {}
            state.returnPending = false
        }
    }

    // A null queue compares unequal to true here, so only two queues that exist and are both empty
    // trigger onBack; a null queue on either side keeps the screen open.
    LaunchedEffect(work.value?.id, videoTracks?.queue?.size, audioTracks?.queue?.size) {
        // Leave the screen when the loaded work has no playable files.
        if (videoTracks?.queue?.isEmpty() == true && audioTracks?.queue?.isEmpty() == true) onBack()
    }

    // The work's own image is preferred; the card image is used while loading or when the work has
    // none.
    val posterUrl = work.value?.imageUrl ?: card.imageUrl
    val poster = rememberPosterBitmap(posterUrl)
    Box(Modifier.fillMaxSize()) {
        TvArtworkBackdrop(poster.value)

        val cinemaWork = work.value
        if (cinemaWork != null && videoTracks != null && audioTracks != null) {
            TvFocusColumn(
                state = state.list,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .testTag("tv-work-list"),
                contentPadding = PaddingValues(start = 32.dp, top = 20.dp, end = 32.dp, bottom = 56.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
            item(key = "work-summary") {
                // The poster is capped at 270dp and shrinks to 32.5% of the
                // width on narrow windows.
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Example: a 960dp window gives 312dp, capped to 270dp wide and 405dp tall. A
                    // 700dp window gives 227.5dp by 341.25dp and also counts as narrow, which
                    // tightens the spacing and compacts the chips.
                    val posterWidth = minOf(270.dp, maxWidth * 0.325f)
                    val narrowWidth = maxWidth < 800.dp
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(if (narrowWidth) 18.dp else 26.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .width(posterWidth)
                                    .height(posterWidth * 1.5f)
                                    .clip(RoundedCornerShape(13.dp))
                                    .background(TvStyle.raised),
                        ) { PosterImage(poster.value, posterUrl) }
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = cinemaWork.title,
                                color = TvStyle.text,
                                fontSize = 27.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = TvFonts.heading,
                                lineHeight = 33.sp,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Voting sets myRating at once so the stars change without waiting;
                            // the post runs in the screen's coroutine scope and receives the
                            // rating state holder itself, not its current value.
                            TvRating(
                                rating.value,
                                myRating.value,
                                vote = { stars ->
                                    myRating.value = stars
                                    workScope.launch {
                                        postCinemaRating(repository, cinemaWork, stars, rating)
                                    }
                                },
                            )
                            // A linked author entry takes precedence; the plain author name is
                            // shown only when there is no entry, and with neither nothing is
                            // drawn.
                            cinemaWork.authorEntry?.let { authorEntry ->
                                WorkCategoryLink(
                                    category = authorEntry,
                                    modifier = Modifier.workFocus(state, "author:${authorEntry.id}"),
                                ) {
                                    // The focus key is stored before navigating so the return
                                    // effect can refocus this link when the viewer comes back.
                                    state.rememberReturn("author:${authorEntry.id}")
                                    onCategory(authorEntry)
                                }
                            } ?: cinemaWork.author?.let { author ->
                                Text(
                                    text = author,
                                    color = TvStyle.goldSoft,
                                    fontSize = 17.sp,
                                    modifier = Modifier.padding(top = 9.dp),
                                )
                            }
                            if (cinemaWork.categories.isNotEmpty()) {
                                Spacer(Modifier.height(12.dp))
                                TvFocusRow(
                                    state = state.categories,
                                    contentPadding = PaddingValues(horizontal = 2.dp),
                                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                                ) {
                                    // Lazy list keys must be unique, so the categories are
                                    // expected to have distinct ids.
                                    items(cinemaWork.categories, key = { it.id }) { entry ->
                                        categoryLink(entry, state, onCategory)
                                    }
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            // The card head offers resuming whatever file the
                            // viewer stopped most recently — video or audio.
                            val continueRequest =
                                remember(cinemaWork) {
                                    // Collects every stored video and audio position whose resume
                                    // point is past zero, tags each with its track and whether it
                                    // is video, then keeps the most recently updated one. With no
                                    // such position the result is null and no Continue chip
                                    // appears. On equal updatedAt the earlier element wins, so a
                                    // video entry beats an audio one. The value is computed once
                                    // per loaded work.
                                    listOfNotNull(
                                        videoTracks.queue?.mapNotNull { track ->
                                            progressStore.position(cinemaWork.id, track, "video")
                                                ?.takeIf { it.resumeMs() > 0 }
                                                ?.let { Triple(track, true, it) }
                                        }.orEmpty(),
                                        audioTracks.queue?.mapNotNull { track ->
                                            progressStore.position(cinemaWork.id, track, "audio")
                                                ?.takeIf { it.resumeMs() > 0 }
                                                ?.let { Triple(track, false, it) }
                                        }.orEmpty(),
                                    ).flatten()
                                        .maxByOrNull { it.third.updatedAt }
                                }
                            // Watch and listen chips appear only for non-empty queues.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Example: a work with only audio files skips the watch pair and
                                // shows only the listen chip.
                                for ((withVideo, label) in listOf(true to "▶  Смотреть", false to "▶  Слушать")) {
                                    val trackList = if (withVideo) videoTracks.queue else audioTracks.queue
                                    val focusTarget = if (withVideo) "watch" else "listen"
                                    if (trackList.isNullOrEmpty()) continue
                                    // queueResume picks where in the queue to start for that media
                                    // kind; a null answer starts from the first track.
                                    LibraryChip(
                                        label = label,
                                        onClick = {
                                            state.rememberReturn(focusTarget)
                                            val startIndex =
                                                progressStore.queueResume(
                                                    cinemaWork.id,
                                                    trackList,
                                                    if (withVideo) "video" else "audio",
                                                )
                                            onPlay(
                                                TvPlaybackRequest(
                                                    work = cinemaWork,
                                                    tracks = trackList,
                                                    startIndex = startIndex ?: 0,
                                                    video = withVideo,
                                                ),
                                            )
                                        },
                                        modifier = Modifier.workFocus(state, focusTarget),
                                        compact = narrowWidth,
                                    )
                                }
                                // The whole queue matching the saved position's kind is passed on;
                                // because the track came from that same queue, indexOf finds its
                                // place there.
                                continueRequest?.let { (track, withVideo, position) ->
                                    val choices =
                                        if (withVideo) {
                                            videoTracks.queue.orEmpty()
                                        } else {
                                            audioTracks.queue.orEmpty()
                                        }
                                    LibraryChip(
                                        label = "▶  Продолжить · ${tvTimeLabel(position.resumeMs())}",
                                        onClick = {
                                            state.rememberReturn("continue")
                                            onPlay(
                                                TvPlaybackRequest(
                                                    work = cinemaWork,
                                                    tracks = choices,
                                                    startIndex = choices.indexOf(track),
                                                    video = withVideo,
                                                ),
                                            )
                                        },
                                        modifier = Modifier.workFocus(state, "continue"),
                                        compact = narrowWidth,
                                    )
                                }
                                TvWorkCollectionActions(card, progressStore)
                            }
                            // Description, falling back to the card subtitle.
                            (cinemaWork.description ?: card.subtitle)
                                ?.takeIf(String::isNotBlank)
                                ?.let { description ->
                                    TvExpandableDescription(
                                        body = description,
                                        modifier = Modifier.padding(top = 12.dp).workFocus(state, "reading"),
                                    )
                                }
                        }
                    }
                }
            }
            // Video and audio sections follow the summary as separate list items, each built by
            // tvWorkTracks with its own media-kind key.
            tvWorkTracks("Видео", "video", videoTracks, cinemaWork, progressStore, state, onPlay)
            tvWorkTracks("Аудио", "audio", audioTracks, cinemaWork, progressStore, state, onPlay)
            // The related heading and row are added only when there is at least one related work.
            if (cinemaWork.related.isNotEmpty()) {
                item(key = "work-related") {
                    Column {
                        TvLibraryHeading("Другие произведения автора и рекомендации")
                        TvFocusRow(
                            state = state.related,
                            horizontalArrangement = Arrangement.spacedBy(17.dp),
                        ) {
                            items(cinemaWork.related, key = { it.id }) { related ->
                                relatedCard(related, state, onOpen)
                            }
                        }
                    }
                }
            }
        }
        } else {
            // Shown while the work or its track holders are missing: a placeholder while no error
            // is set, otherwise the message and a Retry chip.
            Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val errorMessage = error.value
            if (errorMessage == null) {
                TvLoadingPlaceholder("Загружаем произведение…")
            } else {
                Text(text = errorMessage, color = TvStyle.muted, fontSize = 18.sp)
                // Incrementing retryRequest restarts the load effect and skips the cached work.
                LibraryChip(
                    label = "Повторить",
                    onClick = { retryRequest.value += 1 },
                    modifier = Modifier.workFocus(state, "retry"),
                )
            }
        }
        // Runs when an error appears. The track holders are null in that state, so initialFocus is
        // the retry requester and focus lands on the Retry chip.
        LaunchedEffect(error.value) {
            if (error.value != null) tvInitialFocus(initialFocus) { }
        }
        }
    }
}

/** Five-star rating row with the average and the vote count. */
@Composable
private fun TvRating(
    current: CinemaRating?,
    selected: Int,
    vote: (Int) -> Unit,
) {
    // Shows five focusable stars and a label with the average and vote count; clicking a star
    // passes its value, 1 to 5, to vote.
    Row(
        modifier = Modifier.padding(top = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (value in 1..5) {
            // Focus is tracked for each star so each one can highlight itself.
            val focused = remember(value) { mutableStateOf(false) }
            // Stars fill from the viewer's vote if there is one, otherwise from the rounded
            // average, otherwise not at all. Example: with no vote and an average of 3.6, the
            // average rounds to 4, giving four ★ and one ☆; after a vote of 2, only two are full.
            val full = value <= (selected.takeIf { it > 0 } ?: current?.average?.roundToInt() ?: 0)
            // Gold marks the focused star and the stars up to the viewer's vote; stars filled from
            // the average get the filled glyph but stay muted.
            Text(
                text = if (full) "★" else "☆",
                color = if (focused.value || value <= selected) TvStyle.gold else TvStyle.muted,
                fontSize = 22.sp,
                modifier =
                    tvClickable(
                        Modifier
                            .size(28.dp)
                            .tvFocusTreatment(focused.value, TvFocusKind.TEXT)
                            .onFocusChanged { focused.value = it.isFocused },
                    ) { vote(value) },
            )
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale; for
        // example, an average of 3.64 with 12 votes reads "3.6 · 12".
        Text(
            text =
                current
                    ?.let { String.format(Locale.ROOT, "%.1f", it.average) + " · " + it.votes }
                    ?: "Оцените",
            color = TvStyle.muted,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 7.dp),
        )
    }
}

/** A focusable text link to a discovery entry. */
@Composable
internal fun WorkCategoryLink(
    category: CinemaDiscoveryEntry,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Focus state is keyed on the entry id, so a reused slot showing a different category starts
    // unfocused.
    val focused = remember(category.id) { mutableStateOf(false) }
    // The caller's modifier, with its focus key, comes first in the chain. Padding is applied
    // after tvClickable, so it lies inside the clickable and focused area.
    Box(
        modifier =
            tvClickable(
                modifier =
                    modifier
                        .tvFocusTreatment(focused.value, TvFocusKind.TEXT)
                        .background(Color.Transparent, RoundedCornerShape(6.dp))
                        .onFocusChanged { focused.value = it.isFocused },
                onClick = onClick,
            ).padding(horizontal = 9.dp, vertical = 5.dp),
    ) {
        Text(category.title, color = TvStyle.goldSoft, fontSize = 12.sp, fontFamily = TvFonts.menu)
    }
}

/** Call form of [Modifier.tvClickable] used by this page. */
@Composable
private fun tvClickable(modifier: Modifier, onClick: () -> Unit): Modifier = modifier.tvClickable(onClick = onClick)
