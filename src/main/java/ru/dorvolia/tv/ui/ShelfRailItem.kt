package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.TvPlaybackProgressStore

/**
 * Draws one home shelf: a heading above a focusable horizontal row of its items.
 */
class ShelfRailItem(
    private val items: List<HomeShelf>,
    private val state: TvHomeState,
    private val openWork: (String) -> Unit,
    private val posterWidth: Dp,
    private val navigation: TvRailNavigation,
    private val coroutineScope: CoroutineScope,
    private val openBlog: (String) -> Unit,
    private val openFund: (String) -> Unit,
    private val store: TvPlaybackProgressStore,
    private val openSaved: (TvPlaybackProgressEntry) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        // p2 is the lazy-list index into items.
        val shelf = items[p2]
        Column {
            TvShelfHeading(
                title = shelf.title,
            )
            // getValue throws when state.rows has no entry for this shelf id, so every shelf shown
            // needs row state. The test tag carries the shelf id.
            TvFocusRow(
                modifier = Modifier.testTag("tv-rail-${shelf.id}"),
                state = state.rows.getValue(shelf.id),
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A shelf with no fetched items gets an empty list, and a missing loading flag
                // counts as not loading.
                shelfRowContent(
                    shelf = shelf,
                    items = state.rowItems[shelf.id].orEmpty(),
                    loading = state.rowLoading[shelf.id] == true,
                    posterWidth = posterWidth,
                    navigation = navigation,
                    coroutineScope = coroutineScope,
                    openWork = openWork,
                    openBlog = openBlog,
                    openFund = openFund,
                    store = store,
                    openSaved = openSaved,
                )
            }
        }
    }
}
