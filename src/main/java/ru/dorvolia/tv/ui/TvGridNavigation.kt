package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * D-pad movement in a scrolling card grid. Up/down jump exactly one row; other keys are
 * left to the default focus handling.
 *
 * Up from the first row, when the screen is not at its top, hands over to the screen's
 * goTop.
 */
class TvGridNavigation(
    private val scope: CoroutineScope,
    private val grid: LazyGridState,
    private val columns: Int,
    private val itemCount: Int,
    /** Index of the first card in the grid content; grid item indices are offset by this. */
    private val firstCardIndex: Int,
) {
    private var moving: Job? = null
    private val requesters = mutableMapOf<Int, FocusRequester>()

    /**
     * The card and move() must share one requester per index, or focus requests miss the card.
     */
    fun requester(index: Int): FocusRequester = requesters.getOrPut(index) { FocusRequester() }

    /** Target card index for a vertical move, or null when the move leaves the grid. */
    private fun targetIndex(index: Int, direction: Key): Int? =
        when {
            itemCount <= 0 -> null
            direction == Key.DirectionDown -> index + columns
            direction == Key.DirectionUp -> index - columns
            else -> null
        }?.let { t ->
            if (t < 0) {
                null
            } else if (t < itemCount) {
                t
            } else {
                // Past the end: the same column of the last row, clamped to the last card;
                // null when that is the current card.
                val last = itemCount - 1
                // With 10 cards and 4 columns, Down from card 7 gives 11. The last row starts at
                // 8, so the target is 8 + 3 = 11, clamped to 9.
                val lastRowTarget = (last / columns * columns + index % columns).coerceAtMost(last)
                if (lastRowTarget != index) lastRowTarget else null
            }
        }

    /** Moves the grid focus one row, or returns false to let the screen handle the key. */
    fun move(
        index: Int,
        direction: Key,
        screen: TvScreenNavigation,
        repeating: Boolean,
    ): Boolean {
        val target = targetIndex(index, direction)
        // Up from the first row only scrolls the screen when it isn't already at its top.
        // Otherwise the key goes back to the screen.
        val scrollTop = direction == Key.DirectionUp && target == null && !screen.atTop()
        if (target == null && !scrollTop) return false
        // Repeated key events and events during a running move are consumed without moving.
        if (repeating) return true
        val active = moving
        // Only one move runs at a time, so a fast press can't start a second scroll and focus.
        if (active != null && active.isActive) return true
        moving =
            scope.launch {
                if (target == null) {
                    screen.goTop()
                    return@launch
                }
                val requester = requester(target)
                val gridIndex = firstCardIndex + target
                // Bring the target into view before focusing it.
                if (direction == Key.DirectionUp && target < columns) {
                    // Going up into the first row scrolls to item 0, which also shows any grid
                    // content before firstCardIndex.
                    grid.scrollToItem(0, 0)
                } else if (grid.layoutInfo.visibleItemsInfo.none { it.index == gridIndex }) {
                    grid.scrollToItem(gridIndex, scrollOffset = 0)
                }
                // The card may not be composed yet: retry focus for a few frames.
                repeat(8) {
                    // A requester not yet attached to a composed card can throw. That counts as a
                    // failed try.
                    if (runCatching { requester.requestFocus() }.getOrDefault(false)) return@launch
                    withFrameNanos {}
                }
            }
        return true
    }
}
