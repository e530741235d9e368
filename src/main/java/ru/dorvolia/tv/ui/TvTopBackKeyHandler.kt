/*
 * Key listener that writes false to the shared topBackDone state when a D-pad arrow is pressed.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

internal class TvTopBackKeyHandler(
    private val topBackDone: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    // Any D-pad move resets the top-level back state; the event is never consumed.
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown counts, so one press clears the flag once; Back, Enter and all other keys
        // leave it unchanged.
        if (
            event.type == KeyEventType.KeyDown &&
            event.key in listOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)
        ) {
            topBackDone.value = false
        }
        // Returning false lets focus navigation still act on the arrow press.
        return false
    }
}
