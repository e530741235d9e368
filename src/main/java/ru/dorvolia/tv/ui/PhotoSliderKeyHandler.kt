/*
 * Moves the shared slider index one step for each left or right key press. Those presses are
 * reported as handled.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class PhotoSliderKeyHandler(
    private val photos: List<String>,
    private val indexState: MutableState<Int>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so one press moves exactly once.
        if (event.type != KeyEventType.KeyDown) return false
        // Left and right wrap around at both ends of the photo list.
        return when (event.key) {
            Key.DirectionLeft -> {
                // Adding photos.size keeps the dividend non-negative. With 5 photos, index 0
                // becomes (0 - 1 + 5) % 5 = 4.
                indexState.value = (indexState.value - 1 + photos.size) % photos.size
                true
            }

            Key.DirectionRight -> {
                indexState.value = (indexState.value + 1) % photos.size
                true
            }

            else -> false
        }
    }
}
