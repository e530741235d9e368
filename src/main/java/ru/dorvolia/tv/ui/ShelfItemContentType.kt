package ru.dorvolia.tv.ui

/**
 * Maps a lazy-list index to the content type of the shelf at that index.
 */
internal class ShelfItemContentType(
    private val contentType: (HomeShelf) -> String?,
    private val items: List<HomeShelf>,
) : (Int) -> String? {
    override fun invoke(p1: Int): String? {
        // Throws if p1 is outside items.
        return contentType(items[p1])
    }
}
