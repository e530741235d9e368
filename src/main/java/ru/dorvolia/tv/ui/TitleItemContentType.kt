/*
 * Maps a lazy-list index to the content type of the title there.
 */
package ru.dorvolia.tv.ui

class TitleItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
