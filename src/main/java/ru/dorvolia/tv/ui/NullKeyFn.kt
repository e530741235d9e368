/*
 * Supplies a key lookup that returns null for any item given.
 */
package ru.dorvolia.tv.ui

object NullKeyFn : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
