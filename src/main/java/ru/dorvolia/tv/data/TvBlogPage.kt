/*
 * One page of blog cards, plus a nullable offset for fetching the following page.
 */
package ru.dorvolia.tv.data

data class TvBlogPage(
    val items: List<TvBlogCard>,
    val nextOffset: Int?,
)
