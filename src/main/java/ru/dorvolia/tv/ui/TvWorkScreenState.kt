package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import ru.dorvolia.tv.data.CinemaWork

class TvWorkScreenState {
    var initialized = false
    var loadedWork: CinemaWork? = null
    private var returnIndex = 0
    private var returnOffset = 0
    var returnPending = false
    val list = LazyListState()
    val categories = LazyListState()
    val related = LazyListState()
    val expandedSections = mutableStateMapOf<String, Boolean>()
    var lastFocus = "watch"
    private val focus = mutableMapOf<String, FocusRequester>()

    /**
     * Creates one requester per key on first use, so every caller with that key shares it.
     */
    fun requester(key: String) = focus.getOrPut(key) { FocusRequester() }

    fun rememberReturn(key: String) {
        lastFocus = key
        returnIndex = list.firstVisibleItemIndex
        returnOffset = list.firstVisibleItemScrollOffset
        returnPending = true
    }

    // Gives the remembered element up to eight frames to accept focus before giving up, and says
    // whether it took it: the element may be gone, as "▶ Продолжить" once its file has finished.
    suspend fun restore(): Boolean {
        list.scrollToItem(returnIndex, returnOffset)
        val target = requester(lastFocus)
        withFrameNanos { }
        repeat(8) { attempt ->
            if (runCatching { target.requestFocus() }.getOrDefault(false)) {
                withFrameNanos { }
                // Scrolls back again because moving focus may have shifted the list from the saved
                // position.
                list.scrollToItem(returnIndex, returnOffset)
                return true
            }
            // After the eighth failure, gives up without waiting another frame.
            if (attempt == 7) return false
            withFrameNanos { }
        }
        return false
    }
}
