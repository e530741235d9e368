/*
 * Turns a library source into one CinemaPage, using the state's requested offset for remote
 * variants, while Local builds its page from its own cards without a repository call.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaPage

internal suspend fun CinemaLibrarySource.loadPage(
    repository: CinemaLibraryRepository,
    state: CinemaLibraryState,
): CinemaPage =
    when (this) {
        is CinemaLibrarySource.Section -> repository.section(section, state.requestedOffset, sort)
        is CinemaLibrarySource.Catalog -> repository.catalog(kind, sort, state.requestedOffset)
        is CinemaLibrarySource.Search -> repository.search(query, kind, state.requestedOffset)
        is CinemaLibrarySource.Browse -> repository.browse(entry, state.requestedOffset, sort, material)
        is CinemaLibrarySource.Local -> CinemaPage(title, null, cards, null)
    }
