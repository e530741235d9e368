/*
 * Key function for the chapter list that passes the index and the chapter at that index to key.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvMediaChapter

private class ChapterKeyLambda(
    private val key: (Int, TvMediaChapter) -> Any,
    private val items: List<TvMediaChapter>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
