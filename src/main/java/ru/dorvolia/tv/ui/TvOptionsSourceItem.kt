/*
 * Renders one source option as a row from the CinemaSource at index i; the mark compares
 * positions, so reordering items moves it.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.dorvolia.tv.data.CinemaSource

internal class TvOptionsSourceItem(
    private val items: List<Any?>,
    private val session: TvPlaybackSession,
    private val onInteract: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i] as CinemaSource
        // Row 2 shows the dot only while session.sourceIndex is 2.
        TvOptionRow(
            label = s.label,
            marker = if (session.sourceIndex == i) "●" else "",
            action = remember(session, i, onInteract) { SourceSelectAction(session, i, onInteract) },
            onInteract = onInteract,
        )
    }
}
