package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvArticle
import ru.dorvolia.tv.data.TvArticlePosition
import ru.dorvolia.tv.data.TvPlaybackProgressStore

/**
 * Looks up the stored reading position using the article card's URL as the key.
 */
internal suspend fun savedPosition(store: TvPlaybackProgressStore, article: TvArticle): TvArticlePosition? {
    // A null from the store is passed on unchanged.
    return store.articlePosition(article.card.url)
}
