package ru.dorvolia.tv.ui

private class SecondContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * The content type comes from the item at p1; a bad index throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
