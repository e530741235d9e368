/*
 * Maps an index to a content type by passing items[i] to contentType.
 */
package ru.dorvolia.tv.ui

private class TvOptionsStreamContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
