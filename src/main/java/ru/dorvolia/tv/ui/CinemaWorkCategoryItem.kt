/*
 * Shows one category link from a list and makes it the focus return point when clicked. invoke
 * takes the entry at index, gives the link the focus id "category:<id>", and on click passes that
 * same id to rememberReturn before calling onCategory. categoryLink wraps a single entry in a
 * one-item list, so index is always 0 there.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.dorvolia.tv.data.CinemaDiscoveryEntry

class CinemaWorkCategoryItem(
    private val items: List<CinemaDiscoveryEntry>,
    private val state: TvWorkScreenState,
    private val onCategory: (CinemaDiscoveryEntry) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        WorkCategoryLink(
            category = category,
            modifier = Modifier.workFocus(state, "category:${category.id}"),
            onClick = {
                state.rememberReturn("category:${category.id}")
                onCategory(category)
            }
        )
    }
}

/** One category link in the row of the work page. */
@Composable
internal fun LazyItemScope.categoryLink(
    entry: CinemaDiscoveryEntry,
    state: TvWorkScreenState,
    onCategory: (CinemaDiscoveryEntry) -> Unit
) = CinemaWorkCategoryItem(listOf(entry), state, onCategory).invoke(this, 0)
