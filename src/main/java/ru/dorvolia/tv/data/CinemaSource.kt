/*
 * Describes one source as a labelled URL with optional mimeType and adaptive values.
 */
package ru.dorvolia.tv.data

data class CinemaSource(
    val label: String,
    val url: String,
    val mimeType: String?,
    val adaptive: String?,
)
