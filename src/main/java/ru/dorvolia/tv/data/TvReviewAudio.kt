package ru.dorvolia.tv.data

/** Audio state reported by the player, so a review prompt never cuts into listening. */
enum class TvReviewAudio {
    PLAYING,
    INTERRUPTED,
    STOPPED
}
