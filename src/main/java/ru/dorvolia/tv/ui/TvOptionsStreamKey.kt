/*
 * Maps an index to a key computed from items[i] alone.
 */
package ru.dorvolia.tv.ui

private class TvOptionsStreamKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
