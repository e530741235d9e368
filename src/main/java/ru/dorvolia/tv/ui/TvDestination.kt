/*
 * Lists every screen the TV interface can move to, each carrying the data it needs to draw itself.
 * Work and Saved make fresh screen state by default, so each new destination starts with its own
 * scroll and grid position.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvSection

sealed interface TvDestination {
    /**
     * Only Root is a data class, so two Roots with the same section are equal; all other
     * destinations compare by identity.
     */
    data class Root(val section: TvSection) : TvDestination
    class Section(val section: TvSection) : TvDestination
    class Work(
        val card: CinemaCard,
        val state: TvWorkScreenState = TvWorkScreenState()
    ) : TvDestination
    class Library(val state: CinemaLibraryState) : TvDestination
    class Saved(
        val later: Boolean,
        val grid: LazyGridState = LazyGridState(),
        val memory: TvGridReturnMemory = TvGridReturnMemory()
    ) : TvDestination
    class Campaign(val campaign: FundCampaign) : TvDestination
    class Article(val card: TvBlogCard) : TvDestination
    class Shortcut(val section: TvSection) : TvDestination
}
