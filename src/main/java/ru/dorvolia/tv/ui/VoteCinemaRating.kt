/*
 * Sends a vote for the work's id with the given value and returns the rating to show afterwards.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaRating
import ru.dorvolia.tv.data.CinemaWork

// Sends a vote; if it fails, the current rating is kept.
internal class VoteCinemaRating(
    private val repository: CinemaLibraryRepository,
    private val work: CinemaWork,
    private val value: Int,
    private val ratingState: MutableState<CinemaRating?>,
) : suspend (CoroutineScope) -> CinemaRating? {
    /**
     * A null result from vote is treated like a failure: if the state holds rating R and the call
     * throws or returns null, R is returned unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope): CinemaRating? =
        runCatching { repository.vote(work.id, value) }.getOrNull() ?: ratingState.value
}
