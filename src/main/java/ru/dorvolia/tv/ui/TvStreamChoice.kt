/*
 * Pairs a Media3 track group with an index, a display label and whether that entry is currently
 * selected.
 */
package ru.dorvolia.tv.ui

import androidx.media3.common.TrackGroup

data class TvStreamChoice(
	val group: TrackGroup,
	val index: Int,
	val label: String,
	val selected: Boolean,
)
