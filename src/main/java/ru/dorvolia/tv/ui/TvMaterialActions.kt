/*
 * Shows a modal dialog of actions for one cinema card: restart playback, toggle the card in
 * favorites, and toggle it in watch-later. Each collection button picks its label from a
 * membership check in store.collections under store.ownerKey, keyed by the card id as a string.
 * Clicking a collection button calls toggleSaved with the watchLater flag that matches that
 * button, then closes the dialog. The restart button closes the dialog first and then calls
 * beginning.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.TvPlaybackProgressStore

/**
 * The default is a no-op lambda, so a menu request from a tree with no provided handler does
 * nothing. Because this is static, changing the provided value recomposes the whole subtree below
 * it.
 */
val LocalTvMaterialMenu = staticCompositionLocalOf<(CinemaCard) -> Unit> { {} }

@Composable
fun TvMaterialActions(
    card: CinemaCard,
    store: TvPlaybackProgressStore,
    close: () -> Unit,
    beginning: () -> Unit,
) {
    Dialog(onDismissRequest = close) {
        Column(
            Modifier
                .background(TvStyle.surface)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = card.title,
                color = TvStyle.text,
                fontSize = 23.sp,
                fontFamily = TvFonts.heading,
            )
            TvButton(
                label = "Начать с начала",
                onClick = {
                    close()
                    beginning()
                },
            )
            // This membership is read once per composition. Each toggle closes the dialog instead
            // of relabelling the button in place.
            val isFavorite = store.collections.contains(
                store.ownerKey,
                "media_favorites",
                card.id.toString(),
            )
            TvButton(
                label = if (isFavorite) "Убрать из избранного" else "В избранное",
                onClick = {
                    store.toggleSaved(card, watchLater = false)
                    close()
                },
            )
            // This check has the same shape as the favorites check, but it reads the watch-later
            // collection key.
            val isWatchLater = store.collections.contains(
                store.ownerKey,
                "media_watch_later",
                card.id.toString(),
            )
            TvButton(
                label = if (isWatchLater) "Убрать из Позже" else "Посмотреть позже",
                onClick = {
                    store.toggleSaved(card, watchLater = true)
                    close()
                },
            )
        }
    }
}
