/*
 * Removes one saved entry through a no-argument callback that gives navigation.remove the scope,
 * the shelf id, the entry's shelf key, and a lambda that deletes the entry from the store.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry

internal class SavedEntryRemover(
    private val navigation: TvRailNavigation,
    private val scope: CoroutineScope,
    private val shelf: HomeShelf,
    private val entry: TvSavedEntry,
    private val store: TvPlaybackProgressStore,
) : () -> Unit {
    override fun invoke() {
        // The key comes from entry.shelfKey(), which is also what shelfKey(entry) returns for rail
        // rows.
        navigation.remove(scope, shelf.id, entry.shelfKey()) {
            store.removeSaved(entry)
        }
    }
}
