package ru.dorvolia.tv.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

// Scrolls down by 62% of the viewport height.
internal suspend fun scrollForward(list: LazyListState) {
    // With viewportEndOffset 1000 px the list moves 620 px forward.
    val jump = list.layoutInfo.viewportEndOffset * 0.62f
    list.animateScrollBy(jump)
}
