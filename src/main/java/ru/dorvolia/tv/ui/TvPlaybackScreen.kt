/*
 * Shows a full-screen TV player for one request: video through a Media3 PlayerView, or for audio
 * an artwork backdrop with a cover that shrinks and slides aside while the controls show. A
 * TvPlaybackSession, remembered per request and review, owns playback. The screen polls it every
 * 500 ms, saves it every 5 seconds, pauses it on ON_STOP and closes it on dispose or on leaving.
 * Keys pass through a preview handler first: media keys go to TvKeyHandler, a press on hidden
 * controls only reveals them, and other presses count as activity. Back hides the controls first
 * and leaves on the second press.
 */
package ru.dorvolia.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvMediaChapter
import ru.dorvolia.tv.data.TvPlaybackProgressStore

@Composable
fun TvPlaybackScreen(
    request: TvPlaybackRequest,
    progressStore: TvPlaybackProgressStore,
    repository: CinemaLibraryRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val review = LocalTvReview.current
    // A new request or review builds a new session, and the DisposableEffect keyed on the session
    // closes the old one. When a review controller is present, its audioChanged reference is
    // passed in; otherwise null is passed.
    val session = remember(request, review) { TvPlaybackSession(context, request, progressStore, review?.let { controller -> controller::audioChanged }) }
    // The MutableState object itself is kept so it can be handed to TvKeyHandler, which can then
    // show or hide the controls. It starts true, so the controls show on entry.
    val controlsState = remember(request) { mutableStateOf(true) }
    var controlsVisible by controlsState
    /** Set when Back hid the controls, so a pause or an error does not bring them back on its own. */
    var overlaysHiddenByBack by remember(request) { mutableStateOf(false) }
    // Audio always keeps a panel: Back and closing a panel fall back to QUEUE for audio and NONE
    // for video.
    var panel by remember(request) { mutableStateOf(if (request.video) TvPlayerPanel.NONE else TvPlayerPanel.QUEUE) }
    // Bumped by poke; the auto-hide effect is keyed on it, so each user action restarts the
    // 5-second timer.
    var activityToken by remember(request) { mutableIntStateOf(0) }
    var scrubbing by remember(request) { mutableStateOf(false) }
    // Set when a key down only revealed the controls, so that key's matching up event is consumed
    // and does not act on the control that just took focus.
    var swallowKeyUp by remember(request) { mutableStateOf(false) }
    // Kept as a state object so TvKeyHandler can set it; the focus effect reads it to pick the
    // seek bar over play.
    val seekAfterRevealState = remember(request) { mutableStateOf(false) }
    var seekAfterReveal by seekAfterRevealState
    /** Set by TvKeyHandler when a centre press paused playback, so the rest of that press is swallowed. */
    val consumeCenterUp = remember(request) { mutableStateOf(false) }
    val playFocus = remember(request) { FocusRequester() }
    val seekFocus = remember(request) { FocusRequester() }
    val rootFocus = remember(request) { FocusRequester() }
    val poster = rememberPosterBitmap(request.work.imageUrl)
    // With the controls shown, the cover is 200 dp, moved 150 dp left and 8 dp up; hidden, it is
    // 350 dp and centred, each change animating over 260 ms.
    val targetAudioCover by animateDpAsState(
        targetValue = if (controlsVisible) 200.dp else 350.dp,
        animationSpec = tween(durationMillis = 260),
        label = "audio-cover-size",
    )
    val targetAudioCoverX by animateDpAsState(
        targetValue = if (controlsVisible) (-150).dp else 0.dp,
        animationSpec = tween(durationMillis = 260),
        label = "audio-cover-x",
    )
    val targetAudioCoverY by animateDpAsState(
        targetValue = if (controlsVisible) (-8).dp else 0.dp,
        animationSpec = tween(durationMillis = 260),
        label = "audio-cover-y",
    )
    var chapters by remember(request) { mutableStateOf<List<TvMediaChapter>>(emptyList()) }
    // Keyed on the track's file id, so a track change reloads. The list is cleared first so the
    // previous file's chapters never show while loading; with no file id it stays empty.
    LaunchedEffect(repository, session.track?.fileId, request.video) {
        chapters = emptyList()
        val fileId = session.track?.fileId ?: return@LaunchedEffect
        try {
            chapters = withContext(Dispatchers.IO) { TvChapterLoader(repository, request, fileId).load() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Chapters are optional; playback goes on without them.
        }
    }
    // A duration of zero or less keeps every chapter; with a duration of 60_000, a chapter
    // starting at 60_000 or later is dropped.
    val visibleChapters = chapters.filter { chapter -> session.duration <= 0L || chapter.startMs < session.duration }

    // Records user activity: clears the Back flag, shows the controls and restarts the hide timer.
    fun poke() {
        overlaysHiddenByBack = false
        controlsVisible = true
        activityToken += 1
    }
    BackHandler {
        if (controlsVisible) {
            // First Back hides the controls; the next one leaves playback.
            overlaysHiddenByBack = true
            controlsVisible = false
            scrubbing = false
            panel = if (request.video) TvPlayerPanel.NONE else TvPlayerPanel.QUEUE
        } else {
            // The session is closed before onBack; the DisposableEffect closes it again once the
            // screen leaves composition.
            session.close()
            onBack()
        }
    }
    // When the session or lifecycle owner changes, the observer is removed and the old session
    // closed. ON_STOP only pauses, and nothing here resumes on start.
    DisposableEffect(session, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) session.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            session.close()
        }
    }
    // Runs until the session changes or the screen leaves, when the coroutine is cancelled at its
    // delay.
    LaunchedEffect(session) {
        while (true) {
            session.refresh()
            delay(500L)
        }
    }
    LaunchedEffect(session) {
        // The first save comes 5 seconds after the session starts, not at once.
        while (true) { delay(5_000L); session.save() }
    }
    // Once hidden, the root takes focus so key presses still reach the preview handler. For audio
    // with a panel open, focus is left where it is.
    LaunchedEffect(controlsVisible) {
        if (!controlsVisible) {
            rootFocus.requestFocus()
            return@LaunchedEffect
        }
        // Wait one frame so the overlay controls are attached before they take focus.
        withFrameNanos { }
        if (seekAfterReveal) {
            seekFocus.requestFocus()
            seekAfterReveal = false
        } else if (request.video || panel == TvPlayerPanel.NONE) {
            playFocus.requestFocus()
        }
    }
    // Video controls hide themselves after a pause in user activity.
    LaunchedEffect(controlsVisible, session.playing, session.error, panel, scrubbing, activityToken) {
        if (request.video && controlsVisible && session.playing && session.error == null &&
            panel == TvPlayerPanel.NONE && !scrubbing
        ) {
            delay(5_000L)
            controlsVisible = false
        }
    }
    // A pause or an error brings the controls back unless Back hid them; the next poke clears that
    // flag.
    LaunchedEffect(session.playing, session.error) {
        if ((!session.playing || session.error != null) && !overlaysHiddenByBack) {
            controlsVisible = true
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(if (request.video) Color.Black else TvStyle.background)
            .onPreviewKeyEvent { event ->
                when {
                    event.type == KeyEventType.KeyUp && swallowKeyUp -> {
                        swallowKeyUp = false
                        true
                    }
                    // Media keys act at once, with the controls shown or hidden, and reveal them;
                    // the D-pad keeps the reveal-first rule below.
                    event.key in tvMediaKeys ->
                        TvKeyHandler(session, ::poke, consumeCenterUp, controlsState, seekAfterRevealState)(event)
                    // Key ups and other event types pass through untouched. Back passes too, so
                    // BackHandler receives it.
                    event.type != KeyEventType.KeyDown -> false
                    event.key == Key.Back -> false
                    !controlsVisible -> {
                        // A key press on hidden controls only reveals them; side keys go on to the seek bar.
                        seekAfterReveal = event.key == Key.DirectionLeft || event.key == Key.DirectionRight
                        swallowKeyUp = true
                        poke()
                        true
                    }
                    else -> {
                        // With the controls shown, the key goes on to the focused control and
                        // still counts as activity.
                        poke()
                        false
                    }
                }
            }
            .focusRequester(rootFocus)
            // Focusable only while the controls are hidden: with them shown, Back would first move
            // focus here from a control instead of reaching BackHandler.
            .focusable(!controlsVisible)
    ) {
        if (request.video && session.player != null) {
            // "4:3" and "16:9" give a centred box 540 dp high with that ratio, filled by the
            // video; for 4:3 that is 720 by 540 dp. "stretch" fills the screen, "cover" zooms and
            // anything else fits.
            val aspectRatio = when (session.display) { "4:3" -> 4f / 3f; "16:9" -> 16f / 9f; else -> null }
            AndroidView(
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        // The built-in controller is off and the view takes no focus, so keys go
                        // to the overlay and the root box.
                        useController = false
                        isFocusable = false
                        isFocusableInTouchMode = false
                        player = session.player
                    }
                },
                update = {
                    it.player = session.player
                    it.resizeMode = when (session.display) {
                        "stretch", "4:3", "16:9" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                        "cover" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                },
                modifier = when {
                    aspectRatio != null -> Modifier
                        .align(Alignment.Center)
                        .height(540.dp)
                        .aspectRatio(aspectRatio)
                    else -> Modifier.fillMaxSize()
                },
            )
        } else {
            // Used for audio, and for video while the session has no player.
            TvArtworkBackdrop(poster.value)
            Box(
                Modifier
                    .align(Alignment.Center)
                    .offset(x = targetAudioCoverX, y = targetAudioCoverY)
                    .width(targetAudioCover)
                    .height(targetAudioCover)
                    .clip(RoundedCornerShape(18.dp))
                    .background(TvStyle.raised)
            ) {
                // Until the bitmap has loaded, PosterImage is drawn from the image URL instead.
                poster.value?.let { bitmap ->
                    Image(
                        bitmap.asImageBitmap(),
                        null,
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } ?: PosterImage(null, request.work.imageUrl)
            }
        }
        // The overlay and its focus targets exist only while the controls are visible, which is
        // why the focus effect waits one frame.
        if (controlsVisible) {
            TvPlayerOverlay(
                session = session,
                panel = panel,
                playFocus = playFocus,
                seekFocus = seekFocus,
                chapters = visibleChapters,
                onBack = {
                    session.close()
                    onBack()
                },
                onPanel = { selected ->
                    val closing = panel == selected
                    panel = if (closing) {
                        if (request.video) TvPlayerPanel.NONE
                        else TvPlayerPanel.QUEUE
                    } else {
                        selected
                    }
                    poke()
                },
                onScrubbing = { scrubbing = it },
                onInteract = ::poke,
            )
        }
    }
}

/** The remote's media keys, which TvKeyHandler acts on. */
private val tvMediaKeys = setOf(
    Key.MediaPlay, Key.MediaPause, Key.MediaStop, Key.MediaPlayPause,
    Key.MediaNext, Key.MediaPrevious, Key.MediaRewind, Key.MediaFastForward,
)
