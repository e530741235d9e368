/*
 * Draws one row of the playback queue inside a lazy list, picked by position i in items. The row
 * whose index equals session.index gets a faint gold background and a play marker in place of its
 * number. It also takes the shared initialFocus requester. Focus changes go to
 * TvQueueFocusListener and clicks go to TvQueueSelectAction, and each receives onInteract.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.CinemaTrack

class TvQueueItemContent(
    private val items: List<CinemaTrack>,
    private val session: TvPlaybackSession,
    private val initialFocus: FocusRequester,
    private val onInteract: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The caller must pass an index that lies inside items, or this lookup throws.
        val track = items[i]
        // The focus flag is kept per track id, so it starts false again when another track fills
        // this slot; tvFocusTreatment reads it.
        val focused = remember(track.id) { mutableStateOf(false) }
        var itemModifier: Modifier = Modifier.fillMaxWidth()
        // Only the current row takes initialFocus; if session.index is outside items, no row takes
        // it.
        if (i == session.index) itemModifier = itemModifier.focusRequester(initialFocus)
        // The listener and click action are remembered, so recomposition reuses the same objects
        // until session, i, focused or onInteract change.
        Row(
            modifier = itemModifier
                .tvFocusTreatment(focused.value, TvFocusKind.BUTTON)
                .background(if (i == session.index) TvStyle.gold.copy(alpha = 0.13f) else Color.Transparent)
                .onFocusChanged(remember(focused, onInteract) { TvQueueFocusListener(onInteract, focused) })
                .tvClickable(onClick = remember(session, i, onInteract) { TvQueueSelectAction(session, i, onInteract) })
                .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // For example, i = 2 shows "3.", and the current row shows the play marker instead of
            // its number.
            Text(if (i == session.index) "▶" else "${i + 1}.", color = TvStyle.gold, fontSize = 11.sp)
            Column {
                Text(track.title, color = TvStyle.text, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // The duration line appears only when track.duration is not null.
                track.duration?.let { Text(it, color = TvStyle.muted, fontSize = 11.sp) }
            }
        }
    }
}
