/*
 * Describes where library cards come from: four variants hold request parameters with default
 * sort, kind or material strings, and Local holds a ready title and card list.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaDiscoveryEntry
import ru.dorvolia.tv.data.TvSection

sealed interface CinemaLibrarySource {
    data class Section(val section: TvSection, val sort: String = "date") : CinemaLibrarySource
    data class Catalog(val kind: String, val sort: String = "new") : CinemaLibrarySource
    data class Search(val query: String, val kind: String = "all") : CinemaLibrarySource
    data class Browse(
        val entry: CinemaDiscoveryEntry,
        val sort: String = "date",
        val material: String = "all",
    ) : CinemaLibrarySource
    data class Local(val title: String, val cards: List<CinemaCard>) : CinemaLibrarySource
}
