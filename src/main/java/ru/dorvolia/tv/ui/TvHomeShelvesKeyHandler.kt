/*
 * Handles Down key events on the home shelves. When navigation has rows, the first key-down press
 * launches navigation.first in the scope and the event is reported as handled. Any other key, or
 * Down with no rows, returns false.
 */
package ru.dorvolia.tv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TvHomeShelvesKeyHandler(
    private val navigation: TvRailNavigation,
    private val scope: CoroutineScope,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Down moves focus into the rails; the event is consumed even on repeats.
        if (event.key == Key.DirectionDown && navigation.rows.isNotEmpty()) {
            // Only the initial key-down moves focus. Held-key repeats (repeatCount above zero) and
            // key-up events are swallowed without launching again.
            if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) {
                scope.launch { navigation.first() }
            }
            // Returning true for key-up as well keeps the release from reaching other handlers.
            return true
        }
        return false
    }
}
