/*
 * Shows a labelled horizontal row of author entries for TV search, each a focusable, clickable
 * item tied into the shared CinemaLibraryState. On focus an item records its key as the last
 * focused one, and on click it stores a return key before calling open. Those keys let focus come
 * back to the same author later.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import ru.dorvolia.tv.data.CinemaDiscoveryEntry

@Composable
internal fun TvSearchAuthors(authors: List<CinemaDiscoveryEntry>, state: CinemaLibraryState, open: (CinemaDiscoveryEntry) -> Unit) {
    // The header sits above the row and stays visible even when authors is empty; the row then
    // simply has no items.
    Column {
        Text("\u0410\u0432\u0442\u043e\u0440\u044b", color = TvStyle.goldSoft, fontFamily = TvFonts.menu, fontSize = 12.sp)
        TvFocusRow(contentPadding = PaddingValues(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are keyed by author.id, so ids must be unique in the list because lazy layouts
            // reject duplicate keys. The same id also keys the remembered focused flag, so that
            // flag resets when a slot shows a different author.
            itemsIndexed(authors, key = { _, author -> author.id }) { _, author ->
                var focused by remember(author.id) { mutableStateOf(false) }
                // The "author:<id>" key must be the same in focusFor, lastFocusedKey and
                // rememberReturn, or focus cannot be restored.
                Row(
                    Modifier
                        .width(182.dp)
                        .testTag("tv-author-${author.id}")
                        .focusRequester(state.focusFor("author:${author.id}"))
                        .tvFocusTreatment(focused, TvFocusKind.TEXT)
                        .onFocusChanged { focused = it.isFocused; if (it.isFocused) state.lastFocusedKey = "author:${author.id}" }
                        .tvClickable { state.rememberReturn("author:${author.id}"); open(author) }
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A 28dp circle whose raised background shows wherever the poster leaves it
                    // uncovered.
                    Box(Modifier.size(28.dp).clip(CircleShape).background(TvStyle.raised)) { RemotePoster(author.imageUrl) }
                    // Names are kept to one ellipsized line so every item keeps the fixed 182dp
                    // width and the row stays a single height.
                    Text(author.title, color = TvStyle.text, fontFamily = TvFonts.menu, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
