package ru.dorvolia.tv.ui

/**
 * Maps a lazy-list index to the key of the shelf at that index.
 */
internal class ShelfItemKey(
    private val key: (HomeShelf) -> String?,
    private val items: List<HomeShelf>,
) : (Int) -> String? {
    override fun invoke(index: Int): String? {
        // Throws if index is outside items.
        return key(items[index])
    }
}
