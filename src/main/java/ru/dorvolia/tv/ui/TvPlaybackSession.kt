/*
 * Owns one ExoPlayer for a playback request and exposes its state to Compose as observable
 * properties, with the Player.Listener callbacks feeding state back. Tracks are visited through an
 * order list, natural or shuffled; start() picks a track and source and reads the stored resume
 * point, and load() builds and prepares the MediaItem. Progress goes to the store on pauses,
 * seeks, switches, errors and close, and a completed record is written when a file ends, after
 * which the finished flag blocks saves until a new start or seek. close() must come last: after
 * it, save() and the end and event callbacks do nothing.
 */
package ru.dorvolia.tv.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import ru.dorvolia.tv.data.CinemaSource
import ru.dorvolia.tv.data.CinemaTrack
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvPlayerSettings
import ru.dorvolia.tv.data.TvReviewAudio
import ru.dorvolia.tv.data.tvPlaybackSpeeds

class TvPlaybackSession(
    context: Context,
    val request: TvPlaybackRequest,
    private val store: TvPlaybackProgressStore,
    private val reviewAudio: ((TvReviewAudio) -> Unit)? = null,
) : Player.Listener {
    private val settings = TvPlayerSettings(context)
    /**
     * Timer coroutines run on the main thread; close() cancels them all through this scope's job.
     */
    private val timerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var sleep by mutableStateOf(SleepTimerState())
        private set
    /**
     * Lazy because player is initialised further down the class; it stays null when no player
     * could be built, and timer changes land in sleep so Compose sees them.
     */
    private val timer by lazy {
        player?.let { PlaybackSleepTimer(it, timerScope, onChanged = { state -> sleep = state }) }
    }
    var seekBack by mutableIntStateOf(settings.backSeconds())
        private set
    var seekForward by mutableIntStateOf(settings.forwardSeconds())
        private set
    var display by mutableStateOf(settings.display())
        private set

    fun cycleDisplay() {
        // Wraps to the first display; a value missing from the list has index -1 and so also
        // becomes the first.
        display = TvPlayerSettings.displays[(TvPlayerSettings.displays.indexOf(display) + 1) % TvPlayerSettings.displays.size]
        settings.save("display", display)
    }

    fun cycleSeek(back: Boolean) {
        val values = TvPlayerSettings.steps
        val value = if (back) seekBack else seekForward
        // Same wrap: with steps 5, 10 and 30, moving on from 30 gives 5.
        val next = values[(values.indexOf(value) + 1) % values.size]
        if (back) seekBack = next else seekForward = next
        settings.seek(back, next)
    }

    /**
     * Returns Unit when there is no timer, so callers need no null check.
     */
    fun setSleep(minutes: Int) = timer?.start(minutes) ?: Unit

    fun sleepAtEnd() = timer?.atEnd() ?: Unit

    fun extendSleep() = timer?.extend() ?: Unit

    fun cancelSleep() = timer?.cancel() ?: Unit
    /**
     * Captured once, so every save in this session passes the owner the store had at start.
     */
    private val ownerAtStart = store.ownerKey
    /**
     * Null if building fails; methods then return early and init reports the error.
     */
    val player = runCatching { ExoPlayer.Builder(context).build() }.getOrNull()
    /**
     * With no tracks lastIndex is -1, coerced to 0, so the clamp range stays valid.
     */
    var index by mutableIntStateOf(request.startIndex.coerceIn(0, request.tracks.lastIndex.coerceAtLeast(0)))
        private set
    var sourceIndex by mutableIntStateOf(0)
        private set
    var position by mutableLongStateOf(0L)
        private set
    var duration by mutableLongStateOf(0L)
        private set
    var playing by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * An unknown stored name falls back to OFF.
     */
    var repeat by mutableStateOf(runCatching { TvRepeatMode.valueOf(settings.repeat()) }.getOrDefault(TvRepeatMode.OFF))
        private set
    var shuffled by mutableStateOf(settings.shuffle())
        private set
    var speed by mutableStateOf(store.speed())
        private set
    var subtitlesEnabled by mutableStateOf(store.subtitles())
        private set
    var audioStreams by mutableStateOf<List<TvStreamChoice>>(emptyList())
        private set
    var subtitleStreams by mutableStateOf<List<TvStreamChoice>>(emptyList())
        private set

    /**
     * Play order as track indices; next, previous and hasNext walk this list, not index
     * arithmetic.
     */
    private var order = request.tracks.indices.toList()
        .let { if (shuffled) it.shuffled() else it }
    /**
     * Set once the current file's completion is stored; save() then does nothing, so a later
     * position can't overwrite it.
     */
    private var finished = false
    private var closed = false

    init {
        player?.addListener(this)
        player?.playbackParameters = PlaybackParameters(speed)
        player?.let {
            it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .build()
        }
        // With no player or no tracks nothing loads; otherwise the clamped index opens without
        // saving, since nothing has played yet.
        if (player == null) error = "Плеер недоступен на этом устройстве."
        else if (request.tracks.isEmpty()) error = "У произведения нет доступных файлов."
        else start(index, request.startFromBeginning, savePrevious = false)
    }

    val track: CinemaTrack? get() = request.tracks.getOrNull(index)
    val sources: List<CinemaSource> get() = track?.sources.orEmpty()
    val canSeek: Boolean get() = player?.isCurrentMediaItemSeekable == true && duration > 0L
    /** Whether next() and previous() have another track to go to, taken in play order so shuffle counts. */
    val hasNext: Boolean get() = tvNextIndex(order, index, repeat, ended = false) != null
    /**
     * True when the current track isn't first in play order; unlike hasNext, repeat is not
     * considered.
     */
    val hasPrevious: Boolean get() = order.indexOf(index) > 0

    fun selectSource(selected: Int) {
        if (selected !in sources.indices || selected == sourceIndex) return
        refresh()
        // The live position and play state are read before switching, so the new source resumes at
        // the same point and in the same state.
        val resumeAt = player?.currentPosition?.coerceAtLeast(0L) ?: position
        val shouldPlay = player?.playWhenReady == true
        // Saved while sourceIndex still names the old source.
        save()
        sourceIndex = selected
        load(resumeAt, shouldPlay)
    }

    fun select(index: Int, fromBeginning: Boolean = false) = start(index, fromBeginning, savePrevious = true)

    private fun start(value: Int, fromBeginning: Boolean, savePrevious: Boolean) {
        if (value !in request.tracks.indices) return
        // Skipped when finished, because the completion record is already stored.
        if (savePrevious && !finished) save()
        index = value
        // The source whose URL matches the track's playback URL, or the first one, since
        // indexOfFirst gives -1 on no match.
        sourceIndex = sources.indexOfFirst { it.url == track?.playbackUrl }.coerceAtLeast(0)
        finished = false
        // track!! holds because value was range-checked above; the resume point is looked up per
        // work, track and kind, with none giving 0.
        val position = if (fromBeginning) 0L else store.position(request.work.id, track!!, if (request.video) "video" else "audio")?.resumeMs() ?: 0L
        load(position, autoplay = true)
        // Saving at once records the 0 start in place of the old resume point.
        if (fromBeginning) save()
    }

    private fun load(startMs: Long, autoplay: Boolean) {
        val player = player ?: return
        val source = sources.getOrNull(sourceIndex)
        // Without a source the player stops and an error is shown instead of loading.
        if (source == null) {
            player.stop()
            error = "Для файла нет доступного источника. Выберите другой файл."
            return
        }
        val item = MediaItem.Builder()
            .setMediaId(track?.id.orEmpty())
            .setUri(source.url)
            .setMimeType(
                when (source.adaptive) {
                    "hls" -> MimeTypes.APPLICATION_M3U8
                    "dash" -> MimeTypes.APPLICATION_MPD
                    else -> source.mimeType
                },
            )
            .setSubtitleConfigurations(track?.subtitles.orEmpty().map { subtitle ->
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.url))
                    .setMimeType(if (Uri.parse(subtitle.url).path?.endsWith(".srt", true) == true) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT)
                    .setLanguage(subtitle.language)
                    .setLabel(subtitle.label)
                    .build()
            })
        try {
            error = null
            position = startMs
            duration = 0L
            // Stream overrides chosen for the previous item are cleared, while subtitles keep the
            // user's on or off choice.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                .build()
            // The start position goes in with the item, so playback opens at the resume point
            // without a separate seek.
            player.setMediaItem(item.build(), startMs)
            player.prepare()
            player.playWhenReady = autoplay
        } catch (_: Exception) {
            error = "Не удалось открыть файл. Выберите другой источник или повторите попытку."
        }
    }

    fun toggle() {
        val player = player ?: return
        try {
            // A pending playWhenReady counts as playing too, so a start that hasn't begun yet is
            // paused rather than started twice.
            if (playing || player.playWhenReady) pause() else play()
        } catch (_: Exception) {
            error = "Не удалось продолжить воспроизведение."
        }
    }

    fun play() {
        val player = player ?: return
        // A pause held at a file's end (see onPlaybackStateChanged) goes on as the end would have.
        if (finished && !player.playWhenReady) {
            // Set first because the ended handler returns early while playWhenReady is false;
            // calling it then advances the queue.
            player.playWhenReady = true
            return onPlaybackStateChanged(Player.STATE_ENDED)
        }
        try {
            // After an error the player is prepared again before playing.
            if (error != null) {
                player.prepare()
                error = null
            }
            player.play()
            playing = true
        } catch (_: Exception) {
            error = "Не удалось продолжить воспроизведение."
        }
    }

    fun retry() = load(position, autoplay = true)

    fun pause() {
        player?.playWhenReady = false
        player?.pause()
        playing = false
        // The position is refreshed before saving, so the stored resume point is exactly where
        // playback paused.
        refresh()
        save()
    }

    fun seekBy(delta: Long) = seekTo(tvSeekTargetMs(position, duration, delta))

    fun seekTo(target: Long) {
        // Does nothing until the item is seekable and a positive duration is known.
        if (!canSeek) return
        val value = target.coerceIn(0L, duration)
        player?.seekTo(value)
        position = value
        // A seek after the end clears finished, so saves resume.
        finished = false
        save()
    }

    fun next() {
        val value = tvNextIndex(order, index, repeat, ended = false)
        // For a whole-work request the next track starts from its beginning; otherwise it resumes
        // at its stored point.
        if (value != null) start(value, request.wholeWork, true)
    }

    fun previous() {
        // Past the first seconds, "previous" restarts the current track.
        if (position > 3000) {
            seekTo(0L)
            return
        }
        // -1 when index isn't in the order; the else branch then restarts the current track.
        val current = order.indexOf(index)
        if (current > 0) start(order[current - 1], false, savePrevious = true)
        else seekTo(0L)
    }

    fun cycleRepeat() {
        repeat = when (repeat) {
            TvRepeatMode.OFF -> TvRepeatMode.ALL
            TvRepeatMode.ALL -> TvRepeatMode.ONE
            TvRepeatMode.ONE -> TvRepeatMode.OFF
        }
        settings.save("repeat", repeat.name)
    }

    fun toggleShuffle() {
        shuffled = !shuffled
        order = if (shuffled) {
            // The playing track goes first so turning shuffle on doesn't jump; the rest follow in
            // random order.
            listOf(index) + request.tracks.indices.filter { it != index }.shuffled()
        } else request.tracks.indices.toList()
        settings.saveShuffle(shuffled)
    }

    fun chooseSpeed(value: Float) {
        // Values outside the allowed speed list are ignored.
        if (value !in tvPlaybackSpeeds) return
        speed = value
        player?.playbackParameters = PlaybackParameters(value)
        store.saveSpeed(value)
    }

    /**
     * Replaces any earlier audio override; this choice is not stored.
     */
    fun selectAudioStream(choice: TvStreamChoice) {
        val player = player ?: return
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setOverrideForType(TrackSelectionOverride(choice.group, choice.index))
            .build()
    }

    fun selectSubtitleStream(choice: TvStreamChoice?) {
        val player = player ?: return
        // null turns subtitles off and any choice turns them on; only that on/off state is stored.
        subtitlesEnabled = choice != null
        store.saveSubtitles(subtitlesEnabled)
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, choice == null)
            .apply { if (choice != null) setOverrideForType(TrackSelectionOverride(choice.group, choice.index)) }
            .build()
    }

    override fun onTracksChanged(tracks: Tracks) {
        audioStreams = choices(tracks, C.TRACK_TYPE_AUDIO)
        subtitleStreams = choices(tracks, C.TRACK_TYPE_TEXT)
    }

    fun refresh() {
        val player = player ?: return
        position = player.currentPosition.coerceAtLeast(0L)
        // Duration falls back in turn: the player's value if set and positive, the last known one,
        // then the track's text, so "1:30" gives 90 000.
        duration = player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: duration.takeIf { it > 0L } ?: parseTvDurationMs(track?.duration)
    }

    fun save(): Boolean {
        // true means nothing needed saving; false comes only when there is no current track.
        if (closed || finished) return true
        val current = track ?: return false
        // The false argument writes an in-progress record, unlike the completed one written at a
        // file's end.
        return store.save(request.work, current, if (request.video) "video" else "audio", index, position, duration.takeIf { it > 0L } ?: parseTvDurationMs(current.duration), false, ownerAtStart)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing = isPlaying
    }

    override fun onEvents(player: Player, events: Player.Events) {
        // Only audio sessions report to reviewAudio.
        if (closed || request.video) return
        reviewAudio?.invoke(
            when {
                // Errors come first; a pending start that hasn't ended or begun playing, such as
                // while buffering, counts as interrupted.
                error != null || player.playerError != null -> TvReviewAudio.INTERRUPTED
                player.isPlaying -> TvReviewAudio.PLAYING
                player.playWhenReady && player.playbackState != Player.STATE_ENDED -> TvReviewAudio.INTERRUPTED
                else -> TvReviewAudio.STOPPED
            },
        )
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_ENDED || closed) return
        val current = track ?: return
        refresh()
        // Completion stores the position as the full duration with the completed flag set.
        store.save(request.work, current, if (request.video) "video" else "audio", index, duration, duration, true, ownerAtStart)
        finished = true
        // An end-of-track sleep timer stops playback here and nothing advances.
        if (sleep.endOfTrackId != null) {
            timer?.cancel()
            player?.pause()
            return
        }
        // A pause that came just before the end (the sleep timer's) holds: the queue goes on at play().
        if (player?.playWhenReady == false) return
        // With autoplay off the queue stops, except in repeat-one mode, which always replays.
        if (!store.autoplayNext() && repeat != TvRepeatMode.ONE) return
        val next = tvNextIndex(order, index, repeat, ended = true)
        // When next equals index the same track repeats from the start; the previous save is
        // skipped because completion was just stored.
        // A whole-work start-over ("Начать с начала") starts every following track from 0 too.
        if (next != null) start(next, next == index || request.wholeWork, savePrevious = false)
    }

    override fun onPlayerError(playbackError: PlaybackException) {
        error = "Не удалось воспроизвести файл. Попробуйте другой источник или файл."
        // The position at failure is saved so a retry or later visit resumes there.
        refresh()
        save()
    }

    fun close() {
        if (closed) return
        // Reports the final audio state before the player is released.
        if (!request.video) reviewAudio?.invoke(if (error == null && player?.playerError == null) TvReviewAudio.STOPPED else TvReviewAudio.INTERRUPTED)
        timer?.close()
        // Cancels any coroutine still running in the timer scope.
        timerScope.coroutineContext[Job]?.cancel()
        // refresh and save must come before closed is set, since save() does nothing once closed.
        refresh()
        save()
        closed = true
        // The listener is removed first, so no callback reaches this session during or after
        // release.
        player?.removeListener(this)
        player?.release()
    }

    private companion object {
        /**
         * Lists every supported track of the given type across all groups, keeping each one's
         * group, index and current selection state.
         */
        fun choices(tracks: Tracks, type: Int): List<TvStreamChoice> = buildList {
            tracks.groups.filter { it.type == type }.forEach { group ->
                repeat(group.length) { index ->
                    if (!group.isTrackSupported(index)) return@repeat
                    val format = group.getTrackFormat(index)
                    val language = format.language?.takeUnless { it == "und" }
                    val name = format.label?.takeIf(String::isNotBlank)
                    // Name and language are joined after dropping "und" and duplicates, so label
                    // "English" with "en" gives "English · en"; with neither, the fallback counts
                    // the entries added so far, e.g. "Дорожка 3" after two.
                    val label = listOfNotNull(name, language).distinct().joinToString(" · ").ifBlank { "Дорожка ${size + 1}" }
                    add(TvStreamChoice(group.mediaTrackGroup, index, label, group.isTrackSelected(index)))
                }
            }
        }
    }
}
