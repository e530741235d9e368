package ru.dorvolia.tv.ui

/**
 * No caller content type is taken; every row gets null.
 */
private class TvOptionsSourceContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read only for its bounds check; there is no content type.
        items[i]
        return null
    }
}
