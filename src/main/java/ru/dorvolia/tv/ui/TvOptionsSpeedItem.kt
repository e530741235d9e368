/*
 * Renders one playback-speed option: the numeric item at index i becomes a Float row, marked when
 * equal to the session speed.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TvOptionsSpeedItem(
    private val items: List<Any?>,
    private val session: TvPlaybackSession,
    private val onInteract: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An Int 1 becomes 1.0f; the mark uses exact Float equality with session.speed.
        val v = (items[i] as Number).toFloat()
        TvOptionRow(
            label = tvSpeedLabel(v),
            marker = if (session.speed == v) "●" else "",
            action = remember(session, v, onInteract) { SpeedSelectAction(session, v, onInteract) },
            onInteract = onInteract,
        )
    }
}
