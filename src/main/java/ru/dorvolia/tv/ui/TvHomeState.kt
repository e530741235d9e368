/*
 * Holds the home screen's UI state: the outer lazy list and per-row list states, loaded content
 * kept as Compose snapshot state so readers recompose on change, error texts keyed by string, and
 * the return position for an opened item. `opened` captures the scroll position and marks a return
 * pending before it calls the open callback, and the top-level `opened` only forwards to it.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaHome
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvSavedEntry
import ru.dorvolia.tv.data.TvSection

internal class TvHomeState {
    val list = LazyListState()
    val railNavigation = TvRailNavigation(list)
    /**
     * A plain map, not snapshot state, so adding a row's scroll state here triggers no
     * recomposition.
     */
    val rows = mutableMapOf<String, LazyListState>()
    var home by mutableStateOf<CinemaHome?>(null)
    val sections = mutableStateMapOf<TvSection, List<CinemaCard>>()
    var blog by mutableStateOf<List<TvBlogCard>>(emptyList())
    var fund by mutableStateOf<List<FundCampaign>>(emptyList())
    val errors = mutableStateMapOf<String, String>()
    var request by mutableIntStateOf(0)
    var loaded by mutableStateOf(false)
    var continueLoaded by mutableStateOf(false)
    var continueVideo by mutableStateOf<List<CinemaCard>>(emptyList())
    var continueAudio by mutableStateOf<List<CinemaCard>>(emptyList())
    var continueBlog by mutableStateOf<List<TvBlogCard>>(emptyList())
    var saved by mutableStateOf<List<TvSavedEntry>>(emptyList())
    var lastOpened by mutableStateOf<String?>(null)
    /**
     * These three are plain fields rather than snapshot state, so setting them triggers no
     * recomposition.
     */
    var returnPending = false
    var returnIndex = 0
    var returnOffset = 0

    /**
     * Remembers the opened item as "shelfId:key" with the list position, so coming back scrolls to
     * it and focuses it again, then opens it.
     */
    fun opened(shelf: HomeShelf, key: String, open: () -> Unit) {
        lastOpened = "${shelf.id}:$key"
        returnIndex = list.firstVisibleItemIndex
        returnOffset = list.firstVisibleItemScrollOffset
        // This is set after the index and offset are captured and before `open()` runs, so the
        // saved position describes the list at the moment the item was chosen.
        returnPending = true
        open()
    }
}

/** Call form of [TvHomeState.opened] used by the shelf items. */
internal fun opened(state: TvHomeState, shelf: HomeShelf, key: String, open: () -> Unit) = state.opened(shelf, key, open)
