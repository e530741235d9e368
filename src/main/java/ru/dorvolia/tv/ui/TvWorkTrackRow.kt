/*
 * One listed track with its 1-based number and optional queue position.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaTrack

data class TvWorkTrackRow(
    val track: CinemaTrack,
    val number: Int,
    val queueIndex: Int?
)
