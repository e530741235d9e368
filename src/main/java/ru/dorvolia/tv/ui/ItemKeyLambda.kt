/*
 * Adapts a per-item key function into an index-based lambda that applies it to items[index].
 */
package ru.dorvolia.tv.ui

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
