/*
 * A function object that maps every item to null.
 */
package ru.dorvolia.tv.ui

private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
