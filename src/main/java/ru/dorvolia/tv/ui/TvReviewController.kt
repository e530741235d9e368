/*
 * Counts foreground time and decides when a review prompt may appear, saving usage and the next
 * allowed time in private preferences. A host calls tick repeatedly. When tick returns true, the
 * prompt is marked in flight, and the host must later report the outcome through finish.
 */
package ru.dorvolia.tv.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import ru.dorvolia.tv.data.TvReviewAudio
import ru.dorvolia.tv.data.TvReviewPolicy
import ru.dorvolia.tv.data.TvReviewResult

class TvReviewController private constructor(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("tv_review", Context.MODE_PRIVATE)
    private val policy = TvReviewPolicy()
    private var foregroundMs = preferences.getLong("usage", 0)
    private var lastSaved = foregroundMs
    private var nextAt = preferences.getLong("next", 0)
    private var inFlight = false
    val visibleOwner = Mutex()

    fun audioChanged(state: TvReviewAudio) {
        policy.audioChanged(state, SystemClock.elapsedRealtime())
    }

    fun tick(elapsed: Long, now: Long, canPresent: Boolean): Boolean {
        // Each tick adds at most five seconds, so a 12000 ms gap counts as 5000 and a negative gap
        // counts as 0.
        foregroundMs += elapsed.coerceIn(0, 5000)
        // Usage is written about once per 30 seconds of counted time, not on every tick.
        if (foregroundMs - lastSaved >= 30_000) flush()
        if (inFlight || !policy.due(foregroundMs, nextAt, now, canPresent)) return false
        inFlight = true
        // Storing the COMPLETED delay right away keeps the wait saved even if finish never
        // arrives; finish replaces it only for other outcomes.
        setNext(TvReviewResult.COMPLETED, now)
        return true
    }

    fun flush() {
        if (lastSaved == foregroundMs) return
        preferences.edit().putLong("usage", foregroundMs).apply()
        lastSaved = foregroundMs
    }

    fun finish(result: TvReviewResult, now: Long) {
        if (result != TvReviewResult.COMPLETED) setNext(result, now)
        inFlight = false
    }

    private fun setNext(result: TvReviewResult, now: Long) {
        nextAt = now + result.delayMs
        preferences.edit().putLong("next", nextAt).putLong("usage", foregroundMs).apply()
        lastSaved = foregroundMs
    }

    companion object {
        private var instance: TvReviewController? = null
        fun forInstall(context: Context): TvReviewController? {
            // One controller per process, so every host shares its usage clock and prompt lock.
            return instance ?: TvReviewController(context.applicationContext).also { instance = it }
        }
    }
}
