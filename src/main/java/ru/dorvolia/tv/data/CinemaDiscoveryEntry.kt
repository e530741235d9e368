/*
 * One catalog entry; its type supplies the browse path segment.
 */
package ru.dorvolia.tv.data

data class CinemaDiscoveryEntry(
    val id: Long,
    val type: CinemaBrowseType,
    val title: String,
    val description: String?,
    val imageUrl: String?
)
