package ru.dorvolia.tv.ui

private class SecondKeyAt(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * The key comes from the item at index; an out-of-range index throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
