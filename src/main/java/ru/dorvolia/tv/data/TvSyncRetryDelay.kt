package ru.dorvolia.tv.data

// Exponential backoff: 5 s doubled per attempt (at most 6 doublings), capped at 5 minutes.
fun tvSyncRetryDelay(attempt: Int): Long =
    (5_000L * (1L shl attempt.coerceIn(0, 6))).coerceAtMost(300_000L)
