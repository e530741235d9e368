/*
 * Fetches the rating stored for a card inside a fresh coroutine scope, so callers suspend until
 * the repository answers and never see its exceptions.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaRating

// Loads the rating of the card; any failure yields null.
internal class LoadCinemaRating(
    private val repository: CinemaLibraryRepository,
    private val card: CinemaCard,
) : suspend (CoroutineScope) -> CinemaRating? {
    /**
     * The repository is queried by the card's id, not by the card object.
     */
    override suspend fun invoke(scope: CoroutineScope): CinemaRating? =
        runCatching { repository.rating(card.id) }.getOrNull()
}

/**
 * coroutineScope hands its new scope to the loader and returns the loader's result once the call
 * completes.
 */
internal suspend fun loadCinemaRating(repository: CinemaLibraryRepository, card: CinemaCard): CinemaRating? =
    coroutineScope(LoadCinemaRating(repository, card))
