/*
 * Suspending wrapper that asks the given FocusRequester to take focus.
 */
package ru.dorvolia.tv.ui

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestPhotoFocus(focus: FocusRequester) {
    focus.requestFocus()
}
