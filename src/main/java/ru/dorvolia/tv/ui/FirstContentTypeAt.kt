package ru.dorvolia.tv.ui

private class FirstContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Looks up the item at index first, so an out-of-range index throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
