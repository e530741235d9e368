package ru.dorvolia.tv.ui

// Default per-item lambda: every item maps to null.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Accepts any item, including null; the result is always null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
