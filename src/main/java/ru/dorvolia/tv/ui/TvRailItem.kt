/*
 * Connects a rail card to TvRailNavigation. The card registers a FocusRequester under its row and
 * key, and records that key as the row's last focused card when it gains focus. Arrow key-downs
 * are handed to move, which runs the focus change in the given scope.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/**
 * The result is true for an arrow key-down whenever move handles it; move returns false only when
 * row is absent from state.rows, leaving that key to default focus search.
 */
@Composable
internal fun Modifier.tvRailItem(
    state: TvRailNavigation,
    scope: CoroutineScope,
    row: String,
    key: String,
): Modifier {
    // Passed to move for the left-edge menu and the up-from-first-row cases.
    val navigation = LocalTvNavigation.current
    return focusRequester(state.requester(row, key))
        .onFocusChanged { if (it.isFocused) state.remember(row, key) }
        .onPreviewKeyEvent { event ->
            val direction = event.key
            if (direction != Key.DirectionUp && direction != Key.DirectionDown &&
                direction != Key.DirectionLeft && direction != Key.DirectionRight
            ) return@onPreviewKeyEvent false
            // Arrow key-ups and repeated key-downs are consumed without moving.
            event.type != KeyEventType.KeyDown || event.nativeKeyEvent.repeatCount > 0 ||
                state.move(scope, navigation, row, key, direction)
        }
}
