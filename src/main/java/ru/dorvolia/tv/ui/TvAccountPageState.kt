/*
 * Holds the scroll, per-row list and focus state for an account page. rows keeps insertion order,
 * and focus returns the same FocusRequester for a key each time, creating it on the first request.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

class TvAccountPageState {
    val scroll = ScrollState(0)
    val rows: MutableMap<String, LazyListState> = linkedMapOf()
    val rails = TvRailNavigation(outerScroll = scroll)
    var pending = false
    var returnKey: String? = null
    var returnOffset = 0
    var returnRow = "saved-favorites"
    private val requests = mutableMapOf<String, FocusRequester>()

    fun focus(key: String): FocusRequester = requests.getOrPut(key, ::FocusRequester)
}
