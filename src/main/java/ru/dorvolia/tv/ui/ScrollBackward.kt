package ru.dorvolia.tv.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

// Scrolls up by 62% of the viewport height.
internal suspend fun scrollBackward(list: LazyListState) {
    // A negative delta scrolls toward the start; the list stops at its first item.
    val jump = -list.layoutInfo.viewportEndOffset * 0.62f
    list.animateScrollBy(jump)
}
