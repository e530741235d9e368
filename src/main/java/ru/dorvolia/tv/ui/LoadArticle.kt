/*
 * Suspends while the repository fetches the full article for a blog card.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvArticle
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvContentRepository

internal suspend fun loadArticle(repository: TvContentRepository, card: TvBlogCard): TvArticle = repository.article(card)
