package ru.dorvolia.tv.data

/**
 * Outcome of a review attempt and how long to wait before the next one: long after a shown
 * prompt, short when the screen was not ready, in between when the store failed.
 */
enum class TvReviewResult(val delayMs: Long) {
    COMPLETED(120L * 24 * 60 * 60 * 1000),
    DEFERRED(24L * 60 * 60 * 1000),
    FAILED(7L * 24 * 60 * 60 * 1000)
}
