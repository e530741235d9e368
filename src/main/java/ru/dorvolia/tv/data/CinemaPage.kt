/*
 * One page of catalog cards with an optional heading, a next offset, matched authors and category
 * metadata.
 */
package ru.dorvolia.tv.data

data class CinemaPage(
    val title: String?,
    val description: String?,
    val items: List<CinemaCard>,
    val nextOffset: Int?,
    val authors: List<CinemaDiscoveryEntry> = emptyList(),
    val authorsUnavailable: Boolean = false,
    val category: TvCategoryMetadata? = null
)
