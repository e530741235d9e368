package ru.dorvolia.tv.ui

    class IndexedItemKey(
        private val key: (Int, Any?) -> Any,
        private val items: List<Any?>
    ) : (Int) -> Any {
        /**
         * The index must be within items, otherwise items[index] throws.
         */
        override fun invoke(index: Int): Any = key(index, items[index])
    }
