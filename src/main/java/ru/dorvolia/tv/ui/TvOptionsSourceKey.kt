/*
 * Adapts an index-and-item key function to index only, reading items[i].
 */
package ru.dorvolia.tv.ui

private class TvOptionsSourceKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
