/*
 * Adapts a per-item key function into a lookup by list index, reading the item at that position
 * and passing it to the key function.
 */
package ru.dorvolia.tv.ui

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> by { index ->
    key(items[index])
}
