/*
 * Produces each index's key by handing the index and its item to key.
 */
package ru.dorvolia.tv.ui

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
