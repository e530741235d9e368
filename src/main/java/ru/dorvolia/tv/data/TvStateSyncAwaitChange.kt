package ru.dorvolia.tv.data

/**
 * Suspends until a local change or requestSoon() signals; the channel is conflated, so a burst of
 * changes wakes the loop once.
 */
internal suspend fun awaitChange(owner: TvStateSync) {
    owner.signals.receive()
}
