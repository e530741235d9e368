/*
 * Recursive node of a work's section tree; level defaults to 0 and parentId to null.
 */
package ru.dorvolia.tv.data

data class CinemaWorkSection(
    val id: String,
    val title: String,
    val level: Int = 0,
    val parentId: String? = null,
    val type: String? = null,
    val children: List<CinemaWorkSection> = emptyList()
)
