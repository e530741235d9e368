/*
 * Supplies a content-type lookup that returns null for any item.
 */
package ru.dorvolia.tv.ui

object NullContentTypeFn : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
