/*
 * Wraps opening a blog card as a no-argument callback that passes the shelf and the card url to
 * state.opened, together with a lambda that calls openBlog.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvBlogCard

internal class BlogCardOpener(
    private val shelf: HomeShelf,
    private val card: TvBlogCard,
    private val openBlog: (TvBlogCard) -> Unit,
    private val state: TvHomeState,
) : () -> Unit {
    override fun invoke() = state.opened(shelf, card.url) { openBlog(card) }
}
