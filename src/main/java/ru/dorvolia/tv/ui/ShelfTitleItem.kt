/*
 * Draws a loading placeholder for one shelf in a lazy list. It shows the title at the given index
 * under a heading in its loading state, above a fixed row of skeleton posters.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ShelfTitleItem(
    private val items: List<String>,
    private val posterWidth: Dp,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        Column {
            // Throws if index is outside items.
            val title = items[index]
            TvShelfHeading(
                title = title,
                loading = true,
            )
            TvFocusRow(
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Placeholder row of five skeleton posters
                items(5) {
                    // Skeletons take the same posterWidth as real posters, so the row keeps its
                    // size once content replaces them.
                    SkeletonPoster(posterWidth = posterWidth)
                }
            }
        }
    }
}
