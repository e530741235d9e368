package ru.dorvolia.tv.ui

/**
 * Maps a lazy-list index to the content type of the shelf at that index.
 */
internal class ShelfItemContentType(
    private val contentType: (HomeShelf) -> String?,
    private val items: List<HomeShelf>,
) : (Int) -> String? {
    override fun invoke(index: Int): String? {
        // Throws if index is outside items.
        return contentType(items[index])
    }
}
