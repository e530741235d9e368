package ru.dorvolia.tv.ui

// Default content type of a lazy list item: none.
private object DefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets a key of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
