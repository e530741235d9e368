package ru.dorvolia.tv.data

/**
 * A site-wide banner. The id keys its dismissal, so a new banner shows again after an old one was
 * closed.
 */
data class TvSiteNotice(
    val id: String,
    val text: String,
)
