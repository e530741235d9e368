/*
 * Holds the Compose state of the cinema library screen: the current source, loaded cards and
 * authors, paging offsets, loading and error flags, and saved scroll and focus positions. change
 * replaces the source and resets results and paging, then bumps sourceVersion. more advances
 * paging only after the requested page has loaded; retry only bumps requestVersion.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaDiscoveryEntry
import ru.dorvolia.tv.data.TvCategoryMetadata

/** Mutable browse/category/search state of the cinema library. */
class CinemaLibraryState(initial: CinemaLibrarySource) {
  var source: CinemaLibrarySource by mutableStateOf(initial)
    private set
  var items: List<CinemaCard> by mutableStateOf(emptyList())
  var authors: List<CinemaDiscoveryEntry> by mutableStateOf(emptyList())
  var authorsUnavailable by mutableStateOf(false)
  var category: TvCategoryMetadata? by mutableStateOf(null)
  val sidebarScroll: ScrollState = ScrollState(0)
  private val focusRequests = mutableMapOf<String, FocusRequester>()
  var lastFocusedKey: String? = null
  var returnPending = false
  var returnIndex = 0
  var returnOffset = 0
  var returnSidebarOffset = 0
  var nextOffset: Int? by mutableStateOf(null)
  var requestedOffset: Int by mutableStateOf(0)
  var loadedOffset: Int? by mutableStateOf(null)
  var requestVersion: Int by mutableStateOf(0)
  // Searches shorter than two characters are not loaded
  var loading by mutableStateOf(initial !is CinemaLibrarySource.Search || initial.query.length >= 2)
  var error: String? by mutableStateOf(null)
  var title: String? by mutableStateOf(null)
  var description: String? by mutableStateOf(null)
  var searchDraft by mutableStateOf("")
  var lastOpenedId: Long? by mutableStateOf(null)
  var sourceVersion: Int by mutableStateOf(0)
  var scrolledVersion: Int by mutableStateOf(-1)
  val gridState = LazyGridState()

  /**
   * Creates a requester on the first call for a key and reuses it afterward, so a key always maps
   * to the same requester.
   */
  fun focusFor(key: String): FocusRequester = focusRequests.getOrPut(key, ::FocusRequester)

  /**
   * Saves the grid's first visible index and offset and the sidebar scroll, and sets returnPending
   * so the position can be restored later.
   */
  fun rememberReturn(key: String) {
    lastFocusedKey = key
    returnIndex = gridState.firstVisibleItemIndex
    returnOffset = gridState.firstVisibleItemScrollOffset
    returnPending = true
    returnSidebarOffset = sidebarScroll.value
  }

  fun change(source: CinemaLibrarySource) {
    if (this.source == source) return
    // True only when the new source is Browse and its entry equals the old source's Browse entry;
    // otherwise category, title and description are cleared.
    val preserveBrowseMetadata =
      (this.source as? CinemaLibrarySource.Browse)?.entry == (source as? CinemaLibrarySource.Browse)?.entry &&
        source is CinemaLibrarySource.Browse
    this.source = source
    items = emptyList()
    authors = emptyList()
    authorsUnavailable = false
    if (!preserveBrowseMetadata) category = null
    lastFocusedKey = null
    returnPending = false
    nextOffset = null
    requestedOffset = 0
    loadedOffset = null
    loading = source !is CinemaLibrarySource.Search || source.query.length >= 2
    error = null
    if (!preserveBrowseMetadata) {
      title = null
      description = null
    }
    lastOpenedId = null
    sourceVersion += 1
  }

  fun more() {
    // Pages only when idle, error-free and the requested offset has loaded.
    if (loading || error != null || loadedOffset != requestedOffset) return
    // Example: requestedOffset 0 with nextOffset 40 becomes 40; a null or non-increasing
    // nextOffset ends paging.
    val next = nextOffset?.takeIf { it > requestedOffset } ?: return
    requestedOffset = next
  }

  fun retry() {
    requestVersion += 1
  }
}
