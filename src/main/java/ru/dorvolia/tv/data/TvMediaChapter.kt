/*
 * Immutable chapter marker: start offset in milliseconds plus title and description.
 */
package ru.dorvolia.tv.data

data class TvMediaChapter(
    val startMs: Long,
    val title: String,
    val description: String
)
