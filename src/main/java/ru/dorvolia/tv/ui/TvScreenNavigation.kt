/*
 * Holds replaceable callbacks and a focus requester that screens assign so other code can reach
 * them.
 */
package ru.dorvolia.tv.ui

import androidx.compose.ui.focus.FocusRequester

class TvScreenNavigation {
    var atTop: () -> Boolean = { true }
    var goTop: suspend () -> Unit = {}
    var menuFocus = FocusRequester()
    var enterMenu: () -> Unit = {}
}
