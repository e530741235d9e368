package ru.dorvolia.tv.ui

private class SecondKeyAt(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * The key comes from the item at p1; an out-of-range index throws.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
