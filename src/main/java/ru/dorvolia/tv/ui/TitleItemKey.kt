package ru.dorvolia.tv.ui

/**
 * Maps a lazy-list index to the key of the title at that index.
 */
class TitleItemKey(
    private val key: (String) -> String,
    private val items: List<String>,
) : (Int) -> String {
    override fun invoke(p1: Int): String {
        // Throws if p1 is outside items.
        return key(items[p1])
    }
}
