package ru.dorvolia.tv.ui

/**
 * Maps a lazy-list index to the key of the title at that index.
 */
class TitleItemKey(
    private val key: (String) -> String,
    private val items: List<String>,
) : (Int) -> String {
    override fun invoke(index: Int): String {
        // Throws if index is outside items.
        return key(items[index])
    }
}
