/*
 * Renders one subtitle choice as an option row, showing a dot only while subtitles are enabled and
 * this choice is selected, and keeping one remembered select action per session, choice and
 * callback.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TvOptionsSubtitleItem(
    private val items: List<TvStreamChoice>,
    private val session: TvPlaybackSession,
    private val onInteract: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val choice = items[index]
        TvOptionRow(
            label = choice.label,
            marker = if (session.subtitlesEnabled && choice.selected) "●" else "",
            action = remember(session, choice, onInteract) { SubtitleSelectAction(session, choice, onInteract) },
            onInteract = onInteract,
        )
    }
}
