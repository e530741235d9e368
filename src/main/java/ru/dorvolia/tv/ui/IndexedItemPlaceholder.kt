package ru.dorvolia.tv.ui

    // Content type for an indexed item: always null, after touching the item at the index.
    class IndexedItemPlaceholder(
        private val items: List<Any?>
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = run {
            // Reading the item keeps the bounds check; an out-of-range index throws.
            run { items[index] }
            null
        }
    }
