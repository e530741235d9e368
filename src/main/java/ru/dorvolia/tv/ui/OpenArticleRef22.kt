/*
 * Binds a TvRouter into a callback that passes each TvBlogCard to openArticle.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvBlogCard

private class OpenArticleRef22(
    private val router: TvRouter,
) : Function1<TvBlogCard, Unit> {
    override fun invoke(card: TvBlogCard) = openArticle(
        router,
        card,
    )
}
