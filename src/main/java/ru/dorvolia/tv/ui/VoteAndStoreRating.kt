/*
 * Submits a vote on the IO dispatcher and writes the resulting rating into Compose state.
 * VoteCinemaRating returns either the repository's new rating or the value the state already
 * holds. The state is written only after withContext returns, so the write happens back in the
 * caller's context.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaRating
import ru.dorvolia.tv.data.CinemaWork

internal class VoteAndStoreRating(
    private val repository: CinemaLibraryRepository,
    private val work: CinemaWork,
    private val value: Int,
    private val ratingState: MutableState<CinemaRating?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val rating = withContext(Dispatchers.IO, VoteCinemaRating(repository, work, value, ratingState))
        ratingState.value = rating
    }
}

/**
 * Suspends until the vote finishes and the state is updated; a failed vote leaves the state
 * holding its previous rating.
 */
internal suspend fun postCinemaRating(
    repository: CinemaLibraryRepository,
    work: CinemaWork,
    value: Int,
    ratingState: MutableState<CinemaRating?>,
) = coroutineScope(VoteAndStoreRating(repository, work, value, ratingState))
