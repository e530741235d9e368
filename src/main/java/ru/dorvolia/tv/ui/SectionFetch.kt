/*
 * Returns page 0 of a library section, cut to its first fourteen cards, so a 20-card page yields
 * 14.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvSection

private const val SECTION_LIMIT = 14

internal fun fetchSectionCards(
    library: CinemaLibraryRepository,
    section: TvSection,
): List<CinemaCard> = library.section(section, 0).items.take(SECTION_LIMIT)
