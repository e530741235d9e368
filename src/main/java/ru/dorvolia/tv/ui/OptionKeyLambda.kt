/*
 * Maps a list index to key applied to the item at that index.
 */
package ru.dorvolia.tv.ui

private class OptionKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
