package ru.dorvolia.tv.ui

private class SecondContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * The content type comes from the item at index; a bad index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
