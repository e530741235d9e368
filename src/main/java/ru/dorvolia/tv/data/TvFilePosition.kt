/*
 * Saved playback state of one file in whole seconds; resumeMs gives the resume point in
 * milliseconds, or 0 when finished or never started.
 */
package ru.dorvolia.tv.data

data class TvFilePosition(
    val timeSeconds: Long,
    val durationSeconds: Long,
    val finished: Boolean,
    val wasStarted: Boolean,
    val updatedAt: Long,
    val workId: Long?,
    val kind: String?
) {
    fun resumeMs(): Long =
        if (!finished && wasStarted && timeSeconds > 0 && timeSeconds <= Long.MAX_VALUE / 1000L) {
            timeSeconds.coerceAtMost(Long.MAX_VALUE / 1000L) * 1_000L
        } else 0L
}
