/*
 * Groups an ordered list of CinemaCard items under an id and title.
 */
package ru.dorvolia.tv.data

data class CinemaRail(
    val id: String,
    val title: String,
    val items: List<CinemaCard>,
)
