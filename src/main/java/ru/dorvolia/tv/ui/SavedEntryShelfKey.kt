package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvSavedEntry

/**
 * Uses shelfKey so that list keys match what SavedEntryRemover removes by.
 */
private object SavedEntryShelfKey : (TvSavedEntry) -> Any? {
    override fun invoke(entry: TvSavedEntry): Any? = shelfKey(entry)
}

/** Call form of [TvSavedEntry.shelfKey] for screens that pass the entry in. */
internal fun shelfKey(entry: TvSavedEntry): String = entry.shelfKey()
