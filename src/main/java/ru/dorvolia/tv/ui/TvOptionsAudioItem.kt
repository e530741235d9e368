/*
 * Renders one audio-track option: the item at index i becomes a row, marked with a dot when its
 * selected flag is set.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TvOptionsAudioItem(
    private val items: List<Any?>,
    private val session: TvPlaybackSession,
    private val onInteract: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the list holds anything else at i.
        val s = items[i] as TvStreamChoice
        TvOptionRow(
            label = s.label,
            marker = if (s.selected) "●" else "",
            action = remember(session, s, onInteract) { AudioSelectAction(session, s, onInteract) },
            onInteract = onInteract,
        )
    }
}
