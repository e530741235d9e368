/*
 * Saves a grid's scroll position and a keyed item so focus can return to them later. capture
 * records the position and sets pending, and restore uses it and then clears pending.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

class TvGridReturnMemory {
    var index: Int = 0
    var offset: Int = 0
    var key: String? = null
    var pending: Boolean = false
    private val focus = mutableMapOf<String, FocusRequester>()

    /**
     * getOrPut gives each key a single requester, so the one an item attaches is the one restore
     * focuses.
     */
    fun focusFor(key: String): FocusRequester = focus.getOrPut(key) { FocusRequester() }

    fun capture(grid: LazyGridState, key: String) {
        index = grid.firstVisibleItemIndex
        offset = grid.firstVisibleItemScrollOffset
        this.key = key
        pending = true
    }

    suspend fun restore(grid: LazyGridState) {
        // If capture never ran, key is null and nothing is restored, but pending is still cleared.
        key?.let { restoreTvGridFocus(grid, index, offset, focusFor(it)) }
        pending = false
    }
}
