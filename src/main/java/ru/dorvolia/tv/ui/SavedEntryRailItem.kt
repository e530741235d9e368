/*
 * Draws one saved-entry card of a rail: the item at index i is taken as a TvSavedEntry and shown
 * by TvSavedEntryCard with the shared progress store and poster width.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry

internal class SavedEntryRailItem(
    private val items: List<Any>,
    private val navigation: TvRailNavigation,
    private val scope: CoroutineScope,
    private val shelf: HomeShelf,
    private val store: TvPlaybackProgressStore,
    private val posterWidth: Dp,
    private val state: TvHomeState,
    private val openSaved: (TvSavedEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        i: Int,
    ) {
        // A non-TvSavedEntry item at i makes this cast throw. entry.shelfKey() serves both as the
        // rail item key and as the key passed to opened, and openSaved is reached only through the
        // trailing lambda given to opened.
        val entry = items[i] as TvSavedEntry
        // remove is remembered on its five inputs, not on posterWidth; open is a new lambda on
        // every composition and passes the card's own saved entry to openSaved.
        TvSavedEntryCard(
            entry = entry,
            store = store,
            modifier = Modifier.tvRailItem(navigation, scope, shelf.id, entry.shelfKey()),
            remove = remember(navigation, scope, shelf, entry, store) { SavedEntryRemover(navigation, scope, shelf, entry, store) },
            cardWidth = posterWidth,
            open = { saved ->
                opened(
                    state,
                    shelf,
                    entry.shelfKey(),
                ) { openSaved(saved) }
            },
        )
    }
}
