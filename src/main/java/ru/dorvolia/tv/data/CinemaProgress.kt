/*
 * Saved playback position for one media kind and optional file, from which a completion percentage
 * is derived.
 */
package ru.dorvolia.tv.data

data class CinemaProgress(
    val positionSeconds: Long,
    val durationSeconds: Long,
    val completed: Boolean,
    val kind: String,
    val fileId: Long? = null
) {
    /**
     * The result truncates toward zero, so 90 of 3600 seconds gives 2. Completed gives 100
     * whatever the times, and a zero duration gives null.
     */
    val percent: Int? get() = when {
        completed -> 100
        durationSeconds > 0 -> ((positionSeconds.toDouble() / durationSeconds * 100.0).toInt()).coerceIn(0, 100)
        else -> null
    }
}
