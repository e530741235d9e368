/*
 * Adapts a per-item contentType function into an index-based lambda by applying it to
 * items[index].
 */
package ru.dorvolia.tv.ui

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
