package ru.dorvolia.tv.ui

/**
 * No caller content type is taken; every queue row gets null.
 */
private class TvQueueContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read only for its bounds check; there is no content type.
        items[i]
        return null
    }
}
