package ru.dorvolia.tv.ui

/**
 * Maps a lazy-list index to the key of the shelf at that index.
 */
internal class ShelfItemKey(
    private val key: (HomeShelf) -> String?,
    private val items: List<HomeShelf>,
) : (Int) -> String? {
    override fun invoke(p1: Int): String? {
        // Throws if p1 is outside items.
        return key(items[p1])
    }
}
