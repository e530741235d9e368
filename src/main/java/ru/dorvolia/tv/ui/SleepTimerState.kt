/*
 * Holds one sleep-timer setting: a deadline in elapsed milliseconds, a bound media item id, or
 * neither when idle.
 */
package ru.dorvolia.tv.ui

data class SleepTimerState(
    val deadlineElapsedMs: Long = 0,
    val endOfTrackId: String? = null,
    val intervalMinutes: Int = 0,
) {
    val active: Boolean get() = deadlineElapsedMs > 0 || endOfTrackId != null
    /**
     * Clamped at zero, so an overdue deadline reads as no time left.
     */
    fun remainingMs(nowElapsedMs: Long): Long = (deadlineElapsedMs - nowElapsedMs).coerceAtLeast(0)
}
