/*
 * Focus callback that writes isFocused into the given state, so composables reading that state
 * recompose when focus moves.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class ChapterFocusListener(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
    }
}
