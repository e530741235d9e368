package ru.dorvolia.tv.data

import android.os.SystemClock

/**
 * Decides when the in-app review may be asked for: only after real use of the app and never while
 * audio plays or shortly after it was interrupted, when the listener is likely to resume.
 */
class TvReviewPolicy {
    private var audio = TvReviewAudio.STOPPED
    private var audioChangedAt = 0L

    fun audioChanged(state: TvReviewAudio, elapsedRealtimeMs: Long) {
        audio = state
        audioChangedAt = elapsedRealtimeMs
    }

    fun due(foregroundMs: Long, nextAt: Long, now: Long, canPresent: Boolean): Boolean {
        if (!canPresent || now < nextAt || foregroundMs < MinimumForegroundMs) return false
        return when (audio) {
            TvReviewAudio.PLAYING -> false
            // Elapsed realtime, like the reported change, so wall-clock jumps do not matter.
            TvReviewAudio.INTERRUPTED -> SystemClock.elapsedRealtime() - audioChangedAt >= InterruptedQuietMs
            TvReviewAudio.STOPPED -> true
        }
    }

    private companion object {
        // Half an hour of foreground use before the first prompt.
        const val MinimumForegroundMs = 30L * 60 * 1000
        const val InterruptedQuietMs = 10L * 60 * 1000
    }
}
