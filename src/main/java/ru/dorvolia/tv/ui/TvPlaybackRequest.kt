/*
 * Bundles a work, its tracks, the starting track index and flags that shape one playback start.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaTrack
import ru.dorvolia.tv.data.CinemaWork

data class TvPlaybackRequest(
    val work: CinemaWork,
    val tracks: List<CinemaTrack>,
    val startIndex: Int,
    val video: Boolean,
    val startFromBeginning: Boolean = false,
    val wholeWork: Boolean = false,
)
