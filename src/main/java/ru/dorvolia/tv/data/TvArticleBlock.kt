/*
 * One article content block; level defaults to zero and the image and media fields default to
 * null.
 */
package ru.dorvolia.tv.data

data class TvArticleBlock(
    val type: String,
    val text: String,
    val level: Int = 0,
    val imageUrl: String? = null,
    val mediaUrl: String? = null,
    val mediaKind: String? = null,
)
