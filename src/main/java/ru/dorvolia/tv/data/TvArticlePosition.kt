/*
 * Records a position within an article as an index, an offset, a progress value and an update
 * time.
 */
package ru.dorvolia.tv.data

data class TvArticlePosition(
    val index: Int,
    val offset: Int,
    val progress: Float,
    val updatedAt: Long,
)
