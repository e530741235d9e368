/*
 * Returns null for any item, whatever its value or type.
 */
package ru.dorvolia.tv.ui

private object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
