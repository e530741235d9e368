/*
 * Runs one section's load through loadWithSlot, keyed by that section's slug instead of the fixed
 * strings that the blog and home loads use.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.sync.Semaphore
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvSection

internal suspend fun loadSectionSlot(
    section: TvSection,
    state: TvHomeState,
    library: CinemaLibraryRepository,
    semaphore: Semaphore,
) {
    loadWithSlot(
        semaphore = semaphore,
        state = state,
        key = section.slug,
    ) {
        loadSectionState(state, section, library)
    }
}
