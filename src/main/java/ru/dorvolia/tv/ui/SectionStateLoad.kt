/*
 * Fetches a section's cards on Dispatchers.IO and writes the resulting list into state.sections,
 * using that section as the key.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvSection

internal suspend fun loadSectionState(
    state: TvHomeState,
    section: TvSection,
    library: CinemaLibraryRepository,
) {
    state.sections[section] = withContext(Dispatchers.IO) { fetchSectionCards(library, section) }
}
