/*
 * tvActiveChapter returns the last chapter starting at or before the position, so it expects
 * chapters in ascending start order.
 */
package ru.dorvolia.tv.data

import kotlin.math.abs

fun tvActiveChapter(
    chapters: List<TvMediaChapter>,
    positionMs: Long
): TvMediaChapter? = chapters.lastOrNull { it.startMs <= positionMs }

fun tvSnapToChapter(
    positionMs: Long,
    durationMs: Long,
    chapters: List<TvMediaChapter>
): Long {
    val clamped = positionMs.coerceIn(0L, durationMs.coerceAtLeast(0L))
    // The snap window is 1.5% of the duration, held to 250 ms–5 s. A 10-minute file gives 9,000,
    // capped to 5,000.
    val threshold = (durationMs * 0.015).toLong().coerceIn(250L, 5_000L)
    return chapters
        .filter { it.startMs < durationMs }
        .minByOrNull { abs(it.startMs - clamped) }
        ?.takeIf { abs(it.startMs - clamped) <= threshold }
        ?.startMs
        ?: clamped
}
