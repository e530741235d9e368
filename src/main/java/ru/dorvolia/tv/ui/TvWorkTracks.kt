/*
 * Splits tracks into a playback queue of those with a URL, numbered rows carrying each track's
 * queue index, and rows grouped by section.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.Stable
import ru.dorvolia.tv.data.CinemaTrack

@Stable class TvWorkTracks(tracks: List<CinemaTrack>) {
    val queue = tracks.filter { it.playbackUrl != null }
    /**
     * If two tracks share an id, toMap keeps that id's last queue index.
     */
    private val queuePositions = queue.mapIndexed { index, track -> track.id to index }.toMap()
    val rows = tracks.mapIndexed { index, track -> TvWorkTrackRow(track, index + 1, queuePositions[track.id]) }
    val sections = rows.groupBy { it.track.sectionId ?: it.track.sectionTitle.orEmpty() }
    val hasSections = sections.keys.any { it.isNotEmpty() }
}
