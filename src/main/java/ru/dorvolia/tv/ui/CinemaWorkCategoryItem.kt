package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.dorvolia.tv.data.CinemaDiscoveryEntry

/**
 * Index-based item content for category links; each link's focus id is "category:<id>", so entries
 * sharing an id also share a focus id.
 */
class CinemaWorkCategoryItem(
    private val items: List<CinemaDiscoveryEntry>,
    private val state: TvWorkScreenState,
    private val onCategory: (CinemaDiscoveryEntry) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        WorkCategoryLink(
            entry = category,
            modifier = workFocus(Modifier, state, "category:${category.id}"),
            action = {
                state.markAction("category:${category.id}")
                onCategory(category)
            }
        )
    }
}
