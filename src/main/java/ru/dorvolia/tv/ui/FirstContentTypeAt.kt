package ru.dorvolia.tv.ui

private class FirstContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Looks up the item at p1 first, so an out-of-range index throws.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
