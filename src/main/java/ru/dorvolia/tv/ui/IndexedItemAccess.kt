package ru.dorvolia.tv.ui

private class IndexedItemAccess(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // No content type is used; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, though the value is discarded.
        items[index]
        return null
    }
}
