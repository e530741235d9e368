/*
 * Pairs one blog card with the ordered content blocks that make up its article.
 */
package ru.dorvolia.tv.data

data class TvArticle(val card: TvBlogCard, val blocks: List<TvArticleBlock>)
