/*
 * Content-type function for an option list that looks up the item by index and then applies
 * contentType.
 */
package ru.dorvolia.tv.ui

private class OptionContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
