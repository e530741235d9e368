/*
 * Fetches the full work for a card's id within a new coroutine scope; unlike the rating loader,
 * nothing here catches repository failures.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaWork

internal class LoadCinemaWork(
    private val repository: CinemaLibraryRepository,
    private val card: CinemaCard,
) : suspend (CoroutineScope) -> CinemaWork {
    override suspend fun invoke(scope: CoroutineScope): CinemaWork =
        repository.work(card.id)
}

/**
 * Suspends until the work is loaded; an exception from repository.work propagates out of
 * coroutineScope to the caller.
 */
internal suspend fun loadCinemaWork(repository: CinemaLibraryRepository, card: CinemaCard): CinemaWork =
    coroutineScope(LoadCinemaWork(repository, card))
