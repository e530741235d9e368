/*
 * Gives null as content type for every stream item, ignoring the argument.
 */
package ru.dorvolia.tv.ui

private object TvOptionsStreamNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
