/*
 * Helpers for the playback session: picking the next track index in play order and parsing a text
 * duration into milliseconds.
 */
package ru.dorvolia.tv.ui

fun tvNextIndex(
    order: List<Int>,
    current: Int,
    repeat: TvRepeatMode,
    ended: Boolean,
): Int? {
    if (order.isEmpty()) return null
    if (ended && repeat == TvRepeatMode.ONE) return current
    // indexOf gives -1 for an unknown current, so next is 0 and falls to the wrap rule; with order
    // [2,0,1], current 0 gives 1.
    val next = order.indexOf(current) + 1
    if (next in 1 until order.size) return order[next]
    return if (repeat == TvRepeatMode.ALL) order.first() else null
}

fun parseTvDurationMs(raw: String?): Long {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return 0L
    val seconds = if (':' !in value) {
        value.toLongOrNull()
    } else {
        // Accepts "m:s" or "h:m:s": "1:02:03" folds to 3723 s, then 3 723 000 ms; any bad part
        // gives 0.
        val parts = value.split(':').map { part -> part.toLongOrNull() ?: return 0L }
        if (parts.size !in 2..3 || parts.any { it < 0L }) {
            return 0L
        }
        parts.fold(0L) { acc, part -> acc * 60L + part }
    }
    // Values above this bound would overflow when converted to milliseconds.
    return seconds
        ?.takeIf { it in 0L..Long.MAX_VALUE / 1_000L }
        ?.times(1_000L)
        ?: 0L
}
