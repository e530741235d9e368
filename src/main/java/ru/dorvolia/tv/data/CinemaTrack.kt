/*
 * Describes one track with nullable duration and URLs, plus file id, sources, subtitles and
 * section fields that default to null or empty.
 */
package ru.dorvolia.tv.data

data class CinemaTrack(
    val id: String,
    val title: String,
    val duration: String?,
    val playbackUrl: String?,
    val adaptive: String?,
    val externalWebUrl: String?,
    val fileId: Long? = null,
    val sources: List<CinemaSource> = emptyList(),
    val subtitles: List<CinemaSubtitle> = emptyList(),
    val sectionId: String? = null,
    val sectionTitle: String? = null,
)
