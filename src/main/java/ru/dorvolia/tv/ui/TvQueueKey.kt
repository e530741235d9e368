/*
 * Adapts an index-and-item key function to index only via items[i].
 */
package ru.dorvolia.tv.ui

private class TvQueueKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
