/*
 * Immutable record of one work: title, optional author, image and description, category entries,
 * audio and video tracks, related cards, with author entry, web link and sections defaulting to
 * absent.
 */
package ru.dorvolia.tv.data

data class CinemaWork(
    val id: Long,
    val title: String,
    val author: String?,
    val imageUrl: String?,
    val description: String?,
    val categories: List<CinemaDiscoveryEntry>,
    val audio: List<CinemaTrack>,
    val video: List<CinemaTrack>,
    val related: List<CinemaCard>,
    val authorEntry: CinemaDiscoveryEntry? = null,
    val webUrl: String? = null,
    val sections: List<CinemaWorkSection> = emptyList()
)
