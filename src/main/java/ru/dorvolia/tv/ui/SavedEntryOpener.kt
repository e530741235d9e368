/*
 * Binds one saved entry to openSaved so it can be handed on as a no-argument callback.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvSavedEntry

private class SavedEntryOpener(
    private val openSaved: (TvSavedEntry) -> Unit,
    private val entry: TvSavedEntry,
) : () -> Unit {
    override fun invoke() = openSaved(entry)
}
