/*
 * Binds an element to the state's keyed requester and stores its key as lastFocus on focus.
 */
package ru.dorvolia.tv.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

fun Modifier.workFocus(state: TvWorkScreenState, key: String): Modifier =
    focusRequester(state.requester(key)).onFocusChanged { if (it.isFocused) state.lastFocus = key }
