/*
 * Mirrors a queue row's focus into the shared focused state.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class TvQueueFocusListener(private val onInteract: () -> Unit, private val focused: MutableState<Boolean>) :
    (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
        // Losing focus updates the state but calls nothing.
        if (this.focused.value) onInteract()
    }
}
