/*
 * Function object passing each blog card and the held router to openArticle.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvBlogCard

internal class TvBlogCardOpener(private val router: TvRouter) : (TvBlogCard) -> Unit {
    override fun invoke(card: TvBlogCard) {
        openArticle(router, card)
    }
}
