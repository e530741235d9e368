package ru.dorvolia.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Clamps negative index and offset to 0, scrolls there, then retries focus for up to 8 frames; if
 * none succeeds, focus is left unchanged.
 */
suspend fun restoreTvGridFocus(grid: LazyGridState, index: Int, offset: Int, focus: FocusRequester) {
    grid.scrollToItem(index.coerceAtLeast(0), offset.coerceAtLeast(0))
    // The target may not be attached yet; retry for a few frames, then re-apply the scroll position.
    repeat(8) {
        withFrameNanos { }
        // requestFocus throws IllegalStateException while the requester is not attached; that
        // counts as a failed attempt.
        val requested = try { focus.requestFocus() } catch (_: IllegalStateException) { false }
        if (requested) {
            // Focusing can scroll the item into view, so the saved position is applied again a
            // frame later.
            withFrameNanos { }
            grid.scrollToItem(index.coerceAtLeast(0), offset.coerceAtLeast(0))
            return
        }
    }
}

suspend fun restoreTvScrollFocus(scroll: ScrollState, offset: Int, focus: FocusRequester) {
    scroll.scrollTo(offset)
    // The target may not be attached yet; retry for a few frames, then re-apply the scroll position.
    repeat(8) {
        withFrameNanos { }
        val requested = try { focus.requestFocus() } catch (_: IllegalStateException) { false }
        if (requested) {
            withFrameNanos { }
            scroll.scrollTo(offset)
            return
        }
    }
}
