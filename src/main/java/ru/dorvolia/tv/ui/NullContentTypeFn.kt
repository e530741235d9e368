package ru.dorvolia.tv.ui

/**
 * Gives every item a null content type, so all items share one reuse pool.
 */
object NullContentTypeFn : (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? {
        return null
    }
}
