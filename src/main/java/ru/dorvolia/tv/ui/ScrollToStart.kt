/*
 * Jumps to the first item at offset zero, without animation.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToStart(list: LazyListState) {
    list.scrollToItem(0, 0)
}
