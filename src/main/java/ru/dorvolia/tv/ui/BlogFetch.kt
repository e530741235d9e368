/*
 * Fetches the first blog page of twelve cards from the content repository with a blocking call.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvContentRepository

private const val BLOG_PAGE_SIZE = 12

internal fun fetchBlog(content: TvContentRepository): List<TvBlogCard> =
    content.blog(0, BLOG_PAGE_SIZE).items
