/*
 * Summary of one blog entry; id may be null, and description and progress default to null.
 */
package ru.dorvolia.tv.data

data class TvBlogCard(
    val id: Long?,
    val title: String,
    val subtitle: String?,
    val imageUrl: String?,
    val url: String,
    val description: String? = null,
    val progress: Float? = null,
)
