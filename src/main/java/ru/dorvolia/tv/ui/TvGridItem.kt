/*
 * Wires up/down D-pad navigation into a lazy grid. rememberTvGridNavigation keeps one
 * TvGridNavigation per grid, column count, item count and first card index. tvGridItem then
 * attaches each item's focus requester and sends its vertical key-downs to move.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

@Composable
fun rememberTvGridNavigation(
    grid: LazyGridState,
    columns: Int,
    itemCount: Int,
    firstCardIndex: Int = 0
): TvGridNavigation {
    val scope = rememberCoroutineScope()
    // Changing any of the four keys builds a new navigation, but it keeps the same coroutine scope
    // across recompositions.
    return remember(grid, columns, itemCount, firstCardIndex) {
        TvGridNavigation(scope, grid, columns, itemCount, firstCardIndex)
    }
}

// Only vertical D-pad presses are routed through the grid navigation; everything else passes through.
@Composable
fun Modifier.tvGridItem(navigation: TvGridNavigation, index: Int): Modifier {
    val screen = LocalTvNavigation.current
    // The event is consumed only when move returns true, and repeatCount above zero marks a held
    // key.
    return focusRequester(navigation.requester(index))
        .onPreviewKeyEvent { it.type == KeyEventType.KeyDown && (it.key == Key.DirectionUp || it.key == Key.DirectionDown) && navigation.move(index, it.key, screen, it.nativeKeyEvent.repeatCount > 0) }
}
