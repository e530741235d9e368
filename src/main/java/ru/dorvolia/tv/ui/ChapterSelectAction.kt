/*
 * Click action that passes the chapter's start time in milliseconds to select.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvMediaChapter

internal class ChapterSelectAction(
    private val select: (Long) -> Unit,
    private val chapter: TvMediaChapter,
) : () -> Unit {
    override fun invoke() {
        select(chapter.startMs)
    }
}
