/*
 * Renders two round, focusable toggle buttons for a card: favorites and watch-later. Each icon is
 * filled or outlined depending on whether the card's id is in the matching store collection for
 * the current owner. A revision counter links the UI to the store: it grows on each emission of
 * the store's change flow and after each click. Each button's saved flag is re-read whenever the
 * revision, the card id or the owner key changes.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.TvPlaybackProgressStore

@Composable
fun TvWorkCollectionActions(card: CinemaCard, store: TvPlaybackProgressStore) {
    // Bumped on every store change so the saved flags below are re-read.
    var revision by remember { mutableIntStateOf(0) }
    // Keyed on store and ownerKey, so collection restarts for a new owner; collect suspends for as
    // long as this composable stays composed.
    LaunchedEffect(store, store.ownerKey) {
        store.changes.collect { revision += 1 }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // False comes first, so favorites sits left and watch-later right; the flag chooses
        // collection name, label and icon.
        listOf(false, true).forEach { watchLater ->
            val active = remember(revision, card.id, store.ownerKey) {
                store.collections.contains(
                    store.ownerKey,
                    if (watchLater) "media_watch_later" else "media_favorites",
                    card.id.toString(),
                )
            }
            // Each loop iteration calls remember at its own position, so each button keeps its own
            // focus flag.
            var focused by remember { mutableStateOf(false) }
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .tvFocusTreatment(focused, TvFocusKind.BUTTON)
                    .background(TvStyle.surface, CircleShape)
                    .semantics {
                        contentDescription = if (watchLater) "Позже" else "Избранное"
                        // The checkbox role with selected and stateDescription lets accessibility
                        // services announce the saved state as on or off.
                        selected = active
                        role = Role.Checkbox
                        stateDescription = if (active) "Добавлено" else "Не добавлено"
                    }
                    .onFocusChanged { focused = it.isFocused }
                    .tvClickable {
                        store.toggleSaved(card, watchLater)
                        // Bumped here as well as by the change flow, so the flag is re-read at
                        // once after a click.
                        revision += 1
                    }
                    .padding(10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Saved items draw in gold and filled; unsaved ones in text colour as a 1.6 dp
                // outline.
                val iconColor = if (active) TvStyle.gold else TvStyle.text
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val path = Path()
                    if (watchLater) {
                        // Bookmark shape
                        path.moveTo(size.width * 0.22f, size.height * 0.10f)
                        path.lineTo(size.width * 0.78f, size.height * 0.10f)
                        path.lineTo(size.width * 0.78f, size.height * 0.90f)
                        // This point at 70% height, between both bottom corners at 90%, cuts the
                        // bookmark's V notch.
                        path.lineTo(size.width * 0.50f, size.height * 0.70f)
                        path.lineTo(size.width * 0.22f, size.height * 0.90f)
                        path.close()
                    } else {
                        // Heart shape
                        path.moveTo(size.width * 0.50f, size.height * 0.90f)
                        // Control points lie outside the canvas to round the lobes; this curve
                        // runs from the bottom point to the top-centre dip, and the next mirrors
                        // it back.
                        path.cubicTo(
                            -size.width * 0.25f,
                            size.height * 0.40f,
                            size.width * 0.10f,
                            -size.height * 0.20f,
                            size.width * 0.50f,
                            size.height * 0.25f,
                        )
                        path.cubicTo(
                            size.width * 0.90f,
                            -size.height * 0.20f,
                            size.width * 1.25f,
                            size.height * 0.40f,
                            size.width * 0.50f,
                            size.height * 0.90f,
                        )
                        path.close()
                    }
                    // The stroke width is converted from dp to pixels inside the draw scope.
                    drawPath(
                        path = path,
                        color = iconColor,
                        style = if (active) Fill else Stroke(width = 1.6.dp.toPx()),
                    )
                }
            }
        }
    }
}
