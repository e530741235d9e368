package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * Jumps to the first item without animation, suspending until the grid has moved.
 */
private suspend fun LazyGridState.scrollToStart() {
    scrollToItem(0)
}
