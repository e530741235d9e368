/*
 * Draws a fixed-width, full-height sidebar that scrolls vertically with the library state's
 * sidebar scroll state. It shows the entry's poster when the entry has an image URL, and the
 * state's description when that description is not null or blank.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.tv.data.CinemaDiscoveryEntry

@Composable
internal fun TvLibraryDescriptionSidebar(
    state: CinemaLibraryState,
    entry: CinemaDiscoveryEntry
) {
    // The padding comes after `verticalScroll` in the chain, so the 20dp inset scrolls with the
    // content instead of staying fixed.
    Column(
        modifier = Modifier
            .width(204.dp)
            .fillMaxHeight()
            .verticalScroll(state.sidebarScroll)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        entry.imageUrl?.let {
            Box(
                modifier = Modifier
                    .width(150.dp)
                    .height(180.dp),
                contentAlignment = Alignment.TopStart
            ) {
                RemotePoster(it)
            }
        }
        // The description comes from the library state, not from the entry, and a blank string
        // shows nothing.
        state.description?.takeIf(String::isNotBlank)?.let {
            TvExpandableDescription(it)
        }
    }
}
