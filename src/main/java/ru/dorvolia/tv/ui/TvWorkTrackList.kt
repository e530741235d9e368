/*
 * Adds one kind of a work's files to a lazy list: a heading item, then either a flat run of rows
 * or, when the files carry sections, a foldable header per section with its rows under it when
 * unfolded. The fold flags and the focus keys live in TvWorkScreenState, and section headers and
 * file rows both register their keys through workFocus so focus can be restored later. Each row
 * builds its detail line from the track's duration and the saved progress in the store. A click
 * either records the row as the return point and passes a playback request to onPlay, or opens the
 * file's external page.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.CinemaWork
import ru.dorvolia.tv.data.CinemaWorkSection
import ru.dorvolia.tv.data.TvPlaybackProgressStore

/**
 * The files of one kind on the work page: a heading, then a row per file. When the files carry
 * section fields they are grouped under a header per section that folds its rows; the fold state
 * lives in [TvWorkScreenState.expandedSections], so it survives a trip to the player.
 */
internal fun LazyListScope.tvWorkTracks(
    title: String,
    kind: String,
    tracks: TvWorkTracks,
    work: CinemaWork,
    store: TvPlaybackProgressStore,
    state: TvWorkScreenState,
    onPlay: (TvPlaybackRequest) -> Unit,
) {
    // A kind without files shows nothing, not even its heading.
    if (tracks.rows.isEmpty()) return
    // The kind is part of every key, so the video and audio lists of one page do not produce the
    // same lazy-list keys.
    item(key = "tracks-$kind") {
        TvLibraryHeading(title, Modifier.padding(top = 14.dp, bottom = 4.dp))
    }
    tracks.sections.forEach { (section, rows) ->
        if (tracks.hasSections) {
            val sectionKey = "section:$kind:$section"
            // A section that was never toggled has no entry and counts as folded, so every section
            // starts collapsed.
            val expanded = state.expandedSections[sectionKey] == true
            item(key = sectionKey) {
                // The label is chosen in order: the first row's own section title, then the title
                // of the matching section in the work's tree, then the placeholder for an empty
                // id. A non-empty id that matches no section is shown as the raw id.
                val label = rows.first().track.sectionTitle
                    ?: findWorkSection(work.sections, section)?.title
                    ?: section.ifEmpty { "Другие файлы" }
                TvWorkTrackLine(
                    marker = if (expanded) "▾" else "▸",
                    title = label,
                    detail = "${rows.size} ${if (kind == "video") "видео" else "аудио"}",
                    modifier = Modifier.workFocus(state, sectionKey),
                ) { state.expandedSections[sectionKey] = !expanded }
            }
            // A folded section lists only its header.
            if (!expanded) return@forEach
        }
        // Keys are built from track ids, so an id repeated within one kind would give the lazy
        // list duplicate keys.
        items(rows, key = { "track:$kind:${it.track.id}" }) { row ->
            val context = LocalContext.current
            // This is the same string as the item key, and it is the value that lastFocus stores
            // and that rememberReturn records.
            val focusKey = "track:$kind:${row.track.id}"
            // Read once per composition of the row; coming back from the player composes the page anew.
            val position = remember(work.id, row.track.id) { store.position(work.id, row.track, kind) }
            // Finished takes priority over a resume point. For example, with duration "12:00" and
            // resumeMs 95000 the line reads the duration, a dot, and the stop time. With no
            // duration and no progress, the join yields an empty string, which becomes null, so no
            // detail line is drawn.
            val detail = listOfNotNull(
                row.track.duration,
                when {
                    position?.finished == true -> "✓ завершено"
                    (position?.resumeMs() ?: 0L) > 0 -> "остановились на ${tvTimeLabel(position!!.resumeMs())}"
                    else -> null
                },
            ).joinToString(" · ").ifEmpty { null }
            val queueIndex = row.queueIndex
            val external = row.track.externalWebUrl
            TvWorkTrackLine(
                marker = "${row.number}.",
                title = row.track.title,
                detail = detail,
                modifier = Modifier.padding(start = if (tracks.hasSections) 18.dp else 0.dp).workFocus(state, focusKey),
                // A file that cannot play here opens its page in the browser, when it has one.
                enabled = queueIndex != null || external != null,
            ) {
                if (queueIndex != null) {
                    // The row is recorded before onPlay, so the page can return focus to this row.
                    // queueIndex points into tracks.queue, not into rows.
                    state.rememberReturn(focusKey)
                    onPlay(TvPlaybackRequest(work, tracks.queue, queueIndex, video = kind == "video"))
                } else if (external != null) {
                    openTvExternal(context, external)
                }
            }
        }
    }
}

/**
 * Depth-first search: each section is checked before its children, and the first match in list
 * order wins. It returns null when no section has the id.
 */
private fun findWorkSection(sections: List<CinemaWorkSection>, id: String): CinemaWorkSection? =
    sections.firstNotNullOfOrNull { if (it.id == id) it else findWorkSection(it.children, id) }

@Composable
private fun TvWorkTrackLine(
    marker: String,
    title: String,
    detail: String?,
    modifier: Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The row's own focus flag drives both the focus treatment and the title colour below.
    val focused = remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("tv-work-track")
            .tvFocusTreatment(focused.value, TvFocusKind.TEXT)
            .background(TvStyle.surface.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
            .onFocusChanged { focused.value = it.isFocused }
            .tvClickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(marker, Modifier.width(34.dp), color = TvStyle.gold, fontSize = 13.sp, fontFamily = TvFonts.menu)
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (focused.value) TvStyle.goldSoft else if (enabled) TvStyle.text else TvStyle.muted,
                fontSize = 16.sp,
                fontFamily = TvFonts.body,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            detail?.let { Text(it, color = TvStyle.muted, fontSize = 12.sp, maxLines = 1) }
        }
    }
}
