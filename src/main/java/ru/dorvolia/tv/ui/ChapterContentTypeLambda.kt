/*
 * Gives every chapter index the content type null, so all chapters share one type.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvMediaChapter

private class ChapterContentTypeLambda(
    private val items: List<TvMediaChapter>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
