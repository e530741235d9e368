/*
 * Passes its arguments straight to LazyVerticalGrid, giving remote-control screens one shared grid
 * layout. The column rule is the only required parameter; padding defaults to zero and cells pack
 * from the start and top.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Сетка для пульта. Переходы по краям и возврат к карточке ведёт TvGridNavigation, поэтому
 * здесь только общий вид ленивой сетки.
 */
@Composable
fun TvFocusGrid(
    columns: GridCells,
    modifier: Modifier = Modifier,
    state: LazyGridState = rememberLazyGridState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: LazyGridScope.() -> Unit,
) {
    // The default state is remembered at this call site and is lost when the grid leaves
    // composition, so a caller that must come back to the same card after navigating away has to
    // hoist its own LazyGridState.
    LazyVerticalGrid(
        columns = columns,
        modifier = modifier,
        state = state,
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement,
        verticalArrangement = verticalArrangement,
        content = content,
    )
}
