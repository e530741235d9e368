/*
 * Pauses playback at an elapsed-realtime deadline or at the end of the current media item, and
 * fades the volume out over the last FADE_MS before that point. The public calls build a new
 * SleepTimerState and pass it through update, which restarts the polling coroutine, restores the
 * volume, sets pauseAtEndOfMediaItems and notifies onChanged. Player callbacks recheck the
 * deadline, cancel an end-of-track timer once its item is left or finished, and reschedule the
 * coroutine that drives the fade. Call close when done so the listener is removed.
 */
package ru.dorvolia.tv.ui

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlaybackSleepTimer(
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val now: () -> Long = SystemClock::elapsedRealtime,
    private val onChanged: (SleepTimerState) -> Unit,
) : Player.Listener {
    /**
     * Polling coroutine; each schedule cancels the previous one before launching, so at most one
     * runs.
     */
    private var expiration: Job? = null
    /**
     * Volume captured when a fade begins, kept so it can be put back when the fade stops.
     */
    private var normalVolume: Float? = null
    /**
     * Last volume written by fade, used to tell the fade's own volume callbacks apart from outside
     * changes.
     */
    private var appliedVolume: Float? = null

    var state = SleepTimerState()
        private set

    init {
        player.addListener(this)
    }

    fun start(minutes: Int): Boolean {
        if (player.currentMediaItem == null) return false
        if (minutes !in 1..MAX_MINUTES) return false
        // The deadline is in now() milliseconds: 30 minutes at now 1_000_000 gives 2_800_000.
        update(SleepTimerState(now() + minutes * 60_000L, intervalMinutes = minutes))
        return true
    }

    fun extend(selectedInterval: Boolean = false): Boolean {
        // A deadline that has already passed is ended and playback paused here, rather than
        // extended.
        if (checkDeadline()) return false
        // Only deadline timers can be extended; an end-of-track timer has a zero deadline.
        if (state.deadlineElapsedMs == 0L) return false
        val minutes = if (selectedInterval) state.intervalMinutes else EXTENSION_MINUTES
        if (minutes !in 1..MAX_MINUTES) return false
        update(state.copy(deadlineElapsedMs = state.deadlineElapsedMs + minutes * 60_000L))
        return true
    }

    fun atEnd(): Boolean {
        val mediaId = player.currentMediaItem?.mediaId ?: return false
        // Live items and a player that has already ended have no end to wait for.
        if (player.isCurrentMediaItemLive || player.playbackState == Player.STATE_ENDED) return false
        update(SleepTimerState(endOfTrackId = mediaId))
        return true
    }

    fun cancel() = update(SleepTimerState())

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val boundMediaId = state.endOfTrackId
        // Cancels when the playlist empties or playback leaves the bound item; otherwise only the
        // deadline is checked.
        if (mediaItem == null || boundMediaId != null && boundMediaId != mediaItem.mediaId) cancel()
        else checkDeadline()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // A pause caused by pauseAtEndOfMediaItems means the end-of-track timer has done its job.
        if (state.endOfTrackId != null && !playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) cancel()
        else checkDeadline()
    }

    override fun onEvents(player: Player, events: Player.Events) {
        if (checkDeadline()) return
        if (player.playbackState == Player.STATE_ENDED && state.endOfTrackId != null) {
            cancel()
        }
        // Changes to playing state, position, speed or timeline shift the time left, so the
        // coroutine is rebuilt.
        if (events.containsAny(
                Player.EVENT_IS_PLAYING_CHANGED,
                Player.EVENT_PLAYBACK_STATE_CHANGED,
                Player.EVENT_POSITION_DISCONTINUITY,
                Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                Player.EVENT_TIMELINE_CHANGED,
                Player.EVENT_MEDIA_ITEM_TRANSITION,
            )
        ) schedule()
    }

    override fun onVolumeChanged(volume: Float) {
        val sourceVolume = normalVolume
        // While fading, a volume that differs from the one fade wrote is an outside change; it
        // becomes the new base level and the fade is reapplied to it.
        if (sourceVolume != null && volume == player.volume && volume != appliedVolume) {
            normalVolume = volume
            fade()
        }
    }

    private fun checkDeadline(): Boolean {
        // Fires only for deadline timers, once remainingMs reaches zero.
        if (state.deadlineElapsedMs == 0L || state.remainingMs(now()) > 0L) return false
        update(SleepTimerState(), pause = true)
        return true
    }

    private fun update(next: SleepTimerState, pause: Boolean = false) {
        // Equal states skip all side effects, so repeated cancel calls do nothing.
        if (state == next) return
        expiration?.cancel()
        expiration = null
        state = next
        if (pause) player.pause()
        restoreVolume()
        player.pauseAtEndOfMediaItems = next.endOfTrackId != null
        onChanged(next)
        schedule()
    }

    private fun schedule() {
        expiration?.cancel()
        expiration = null
        fade()
        // An end-of-track timer needs no polling while paused; the next playing-state event
        // reschedules it.
        if (!state.active || state.endOfTrackId != null && !player.isPlaying) return
        expiration = scope.launch {
            while (state.active && !checkDeadline()) {
                fade()
                // Null means the remaining time cannot be measured, such as with an unknown
                // duration, and ends the loop.
                val remaining = fadeRemainingMs() ?: break
                // Sleep until the fade window starts, then poll frequently to update the volume.
                val delayMs =
                    if (!player.isPlaying) remaining
                    else if (remaining > FADE_MS) remaining - FADE_MS
                    else 50L
                delay(delayMs.coerceAtLeast(1L))
            }
        }
    }

    /**
     * End-of-track time is media time divided by speed: 6_000 ms left at speed 2 gives 3_000 ms of
     * real time.
     */
    private fun fadeRemainingMs(): Long? = when {
        state.deadlineElapsedMs > 0L -> state.remainingMs(now())
        state.endOfTrackId == null || player.duration == C.TIME_UNSET || player.duration <= 0L -> null
        else -> ((player.duration - player.currentPosition).coerceAtLeast(0L).toDouble() / player.playbackParameters.speed).toLong()
    }

    private fun fade() {
        val remaining = fadeRemainingMs()
        // While paused or outside the fade window, the saved volume is put back.
        if (!player.isPlaying || remaining == null || remaining >= FADE_MS) {
            restoreVolume()
            return
        }
        // The base volume is captured once, so each step scales the original level rather than one
        // already lowered.
        val source = normalVolume ?: player.volume.also { normalVolume = it }
        val next = source * sleepTimerGain(remaining)
        if (player.volume == next) return
        appliedVolume = next
        player.volume = next
    }

    private fun restoreVolume() {
        // Does nothing unless a fade has changed the volume.
        val source = normalVolume ?: return
        normalVolume = null
        appliedVolume = null
        player.volume = source
    }

    fun close() {
        cancel()
        player.removeListener(this)
    }

    companion object {
        const val FADE_MS = 6_000L
        const val EXTENSION_MINUTES = 15
        const val MAX_MINUTES = 180
    }
}

// Smoothstep curve over the last six seconds: 1 at the start of the fade, 0 at the deadline.
fun sleepTimerGain(remainingMs: Long): Float {
    // With 3_000 ms left, t is 0.5 and the gain is 0.5; with 1_500 ms left, t is 0.25 and the gain
    // is about 0.156.
    val t = (remainingMs.toFloat() / PlaybackSleepTimer.FADE_MS).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}
