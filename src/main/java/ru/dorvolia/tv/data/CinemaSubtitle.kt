/*
 * Holds a labelled subtitle URL with an optional language.
 */
package ru.dorvolia.tv.data

data class CinemaSubtitle(
    val label: String,
    val language: String?,
    val url: String,
)
