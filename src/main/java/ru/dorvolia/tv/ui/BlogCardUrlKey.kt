/*
 * Keys a blog card by its url, the same value that BlogCardOpener passes to state.opened.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvBlogCard

private object BlogCardUrlKey : (TvBlogCard) -> Any? {
    override fun invoke(card: TvBlogCard) = card.url
}
