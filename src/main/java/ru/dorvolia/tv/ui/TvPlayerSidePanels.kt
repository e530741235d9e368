/*
 * Renders the TV player's overlay and its side panels: chapters, the file queue, speed presets,
 * and the quality and theme panels built on shared `TvActionPanel` and `TvActionRow` helpers. The
 * overlay (TvPlayerOverlay.kt) takes which panel is open from its caller.
 * Each list panel keeps a per-item `focused` flag from `onFocusChanged`, and the `card` colors
 * read it next to the item's `active` flag. Focus and click changes are reported through the
 * interaction callback passed down. When a list panel opens, it focuses the entry for the current
 * chapter or track by scrolling the lazy list to that entry and then calling a `FocusRequester`
 * attached to that item alone.
 */
package ru.dorvolia.tv.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.FilterChip
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.TvMediaChapter
import ru.dorvolia.tv.data.tvActiveChapter

/**
 * Lists the media's chapters as focusable cards. The chapter under the current position is
 * highlighted, and selecting a card hands its start time to `select`.
 */
@Composable
internal fun TvChaptersPanel(
    chapters: List<TvMediaChapter>,
    position: Long,
    select: (Long) -> Unit
) {
    val chapter = tvActiveChapter(chapters, position)
    // `indexOf` returns -1 when the active chapter is not in the list, and `coerceAtLeast(0)`
    // turns that into the first card. This index is remembered per chapters list, so it stays
    // fixed while playback moves on and only the highlight follows `position`.
    val initialIndex = remember(chapters) { chapters.indexOf(chapter).coerceAtLeast(0) }
    // The list starts scrolled to `initialIndex`. A lazy list composes only the items near its
    // scroll position, so this ensures the card holding the `first` requester exists when focus is
    // requested.
    val listState = rememberLazyListState(initialIndex)
    val first = remember(chapters) { FocusRequester() }
    Text(
        text = "ЧАСТИ · ${chapters.size}",
        color = TvStyle.goldSoft,
        fontSize = 11.sp,
        fontFamily = TvFonts.menu,
        modifier = Modifier.padding(start = 8.dp, bottom = 10.dp)
    )
    TvFocusColumn(
        state = listState,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Items are keyed by `startMs`, so start times must be unique within the list. The same
        // value also keys each card's remembered focus flag.
        itemsIndexed(chapters, key = { _, value -> value.startMs }) { index, item ->
            val active = item == chapter
            var focused by remember(item.startMs) { mutableStateOf(false) }
            Card(
                onClick = { select(item.startMs) },
                modifier = Modifier
                    .let { if (index == initialIndex) it.focusRequester(first) else it }
                    .width(246.dp)
                    .onFocusChanged { state ->
                        focused = state.isFocused
                    },
                colors = card(active, focused),
                shape = CardDefaults.shape(tvPanelShape(8.dp))
            ) {
                Row(
                    modifier = Modifier
                        .padding(PaddingValues(horizontal = 8.dp, vertical = 7.dp))
                        .animateContentSize(spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow)),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.5.dp)
                ) {
                    Column(
                        modifier = Modifier.width(30.dp).animateContentSize(spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        Text(
                            text = tvTimeLabel(item.startMs),
                            color = if (active) TvStyle.gold else TvStyle.inkSoft,
                            style = TvStyle.tiny,
                            fontFamily = TvFonts.meta,
                            fontSize = 9.sp,
                            maxLines = 1,
                            softWrap = false
                        )
                        // The arrow is always laid out but drawn transparent on inactive chapters.
                        // This keeps every time column the same height, so rows do not shift when
                        // the highlight moves.
                        Text(
                            text = "▶",
                            color = if (active) TvStyle.gold else Color.Transparent,
                            style = TvFonts.uiStyle(size = 7.0, weight = FontWeight.Normal, letterSpacing = 0.scaled, lineHeight = scaleSp(9.0))
                        )
                    }
                    Text(
                        text = item.title,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                        color = if (active) TvStyle.gold else TvStyle.ink,
                        style = TvFonts.uiStyle(
                            size = scaleSp(10.0),
                            weight = FontWeight.SemiBold
                        )
                    )
                }
            }
        }
    }
    // The effect runs after the list is composed and runs again whenever the chapters list
    // changes. Each run scrolls to the card chosen by `initialIndex` (a changed list keeps the old
    // scroll) and moves focus to it one frame later, once the lazy item is attached; in an empty
    // list no card holds the requester, and `runCatching` drops the request.
    LaunchedEffect(chapters) { listState.scrollToItem(initialIndex); withFrameNanos { }; runCatching { first.requestFocus() } }
}

/** ---------- Очередь ---------- */

@Composable
internal fun TvQueuePanel(
    session: TvPlaybackSession,
    onInteract: () -> Unit,
    initialFocus: FocusRequester
) {
    // The heading count is the number of tracks in the current request.
    Text(
        text = "СПИСОК ФАЙЛОВ · ${session.request.tracks.size}",
        color = TvStyle.goldSoft,
        fontSize = 11.sp,
        fontFamily = TvFonts.menu,
        modifier = Modifier.padding(start = 7.dp, bottom = 9.dp)
    )
    val listState = rememberLazyListState()
    // Keyed on `session.index`, so this runs again whenever the current track changes. It scrolls
    // the track into view and waits one frame so the item is composed and its requester attached.
    // `requestFocus` throws when no node is attached, and `runCatching` drops that failure.
    LaunchedEffect(session.index) {
        listState.scrollToItem(session.index)
        withFrameNanos { }
        runCatching { initialFocus.requestFocus() }
    }
    TvFocusColumn(
        state = listState,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Tracks are keyed by id, so ids must be unique within the request.
        itemsIndexed(session.request.tracks, key = { _, value -> value.id }) { index, track ->
            val active = index == session.index
            var focused by remember(track.id) { mutableStateOf(false) }
            Card(
                onClick = {
                    onInteract()
                    session.select(index)
                },
                modifier = Modifier
                    .then(if (index == session.index) Modifier.focusRequester(initialFocus) else Modifier)
                    .fillMaxWidth()
                    .onFocusChanged { state ->
                        // Only gaining focus is activity: the focus lost as the controls hide must not show them again.
                        if (state.isFocused) onInteract()
                        focused = state.isFocused
                    },
                colors = card(active, focused),
                shape = CardDefaults.shape(tvPanelShape(7.dp))
            ) {
                Row(
                    modifier = Modifier
                        .padding(PaddingValues(horizontal = 8.dp, vertical = 6.dp))
                        .animateContentSize(spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = (index + 1).toString().padStart(2, '0'),
                        color = if (active) TvStyle.gold else TvStyle.inkMuted,
                        style = TvFonts.uiStyle(
                            size = TvTypeScale.capXs.fontSize,
                            weight = FontWeight.Bold,
                            letterSpacing = 0.scaled,
                            lineHeight = TvTypeScale.capXs.lineHeight
                        )
                    )
                    Text(
                        text = track.title,
                        color = if (active) TvStyle.gold else TvStyle.ink,
                        style = TvFonts.uiStyle(size = scaleSp(size = 11.5, scaled = true), weight = FontWeight.SemiBold, letterSpacing = 0.05.scaled, lineHeight = scaleSp(size = 14.0, scaled = true)),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // Unlike the chapters panel, the queue adds the arrow only on the current
                    // track, and the title's `weight(1f)` absorbs the width difference.
                    if (active) {
                        Text(
                            text = "▶",
                            color = TvStyle.gold,
                            style = TvFonts.uiStyle(
                                size = TvTypeScale.capXs.fontSize,
                                weight = FontWeight.Normal,
                                letterSpacing = 0.scaled,
                                lineHeight = TvTypeScale.capXs.lineHeight
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one chip for each speed preset, and the chip matching the session's current speed is shown
 * as selected.
 */
@Composable
private fun BoxScope.TvSpeedPanel(session: TvPlaybackSession, onInteract: () -> Unit) {
    Text(
        text = "СКОРОСТЬ ВОСПРОИЗВЕДЕНИЯ",
        color = TvStyle.goldSoft,
        style = TvStyle.label,
        fontFamily = TvFonts.menu,
        modifier = Modifier.padding(start = 8.dp, bottom = 10.dp)
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // `values()` returns the presets in declaration order, so that order sets the chips from
        // left to right.
        TvSpeedPreset.values().forEach { preset ->
            var focused by remember(preset) { mutableStateOf(false) }
            FilterChip(
                selected = session.speed == preset.value,
                onClick = {
                    session.setSpeed(preset)
                    onInteract()
                },
                modifier = Modifier.onFocusChanged { state ->
                    if (focused != state.isFocused) onInteract()
                    focused = state.isFocused
                },
                colors = speed(),
                shape = chipShape()
            ) {
                Text(
                    text = preset.label,
                    color = TvStyle.ink,
                    style = TvStyle.button,
                    fontFamily = TvFonts.body,
                    modifier = Modifier.padding(PaddingValues(horizontal = 8.dp, vertical = 5.dp))
                )
            }
        }
    }
}

/**
 * Offers a single, always-highlighted row describing the current quality mode. The panel has no
 * header action, and clicking the row only reports an interaction.
 */
@Composable
internal fun BoxScope.TvQualityPanel(session: TvPlaybackSession, onInteract: () -> Unit) {
    TvActionPanel(
        title = "КАЧЕСТВО",
        action = null,
        onAction = null,
        text = "нет дополнительных вариантов от источника"
    ) {
        TvActionRow(
            label = "Авто · оригинал",
            subtitle = when (session.selectedQuality) {
                TvVideoQualityMode.Auto -> "активно"
                TvVideoQualityMode.Original -> session.qualityStatus
                else -> "текущий источник"
            },
            active = true,
            onClick = { onInteract() },
            onFocus = {}
        )
    }
}

/**
 * Lists two theme rows, of which only the first is marked active. Clicking either row only reports
 * an interaction and changes nothing else.
 */
@Composable
internal fun BoxScope.TvThemePanel(session: TvPlaybackSession, onInteract: () -> Unit) {
    TvActionPanel(
        title = "ТЕМА",
        action = null,
        text = "палитра этой фазы — ведьмачий янтарь"
    ) {
        TvActionRow(
            label = "Ведьмачий янтарь",
            subtitle = "активно",
            active = true,
            onClick = { onInteract() },
            onFocus = {}
        )
        TvActionRow(
            label = "Камера недели",
            subtitle = "Повалюсь в ноги и скажу, поведай... →",
            active = false,
            onClick = { onInteract() },
            onFocus = {}
        )
    }
}

/**
 * Lays out a panel as a header row, then the caller's `content`, then a footnote `text` below it.
 * The title takes the remaining header width, and the action button is added only when `action` is
 * non-null.
 */
@Composable
private fun TvActionPanel(
    title: String,
    text: String,
    modifier: Modifier = Modifier,
    action: String?,
    onAction: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
    ) {
        Text(
            text = title,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            color = TvStyle.goldSoft,
            style = TvStyle.label,
            fontFamily = TvFonts.menu
        )
        if (action != null) {
            // The button's focus flag is keyed on the action text and recolors the label, gold
            // when focused.
            var focused by remember(action) { mutableStateOf(false) }
            TextButton(
                onClick = {
                    onAction?.invoke()
                },
                modifier = Modifier.onFocusChanged { state ->
                        focused = state.isFocused
                    }.defaultMinSize(
                        minWidth = 24.dp,
                        minHeight = 24.dp
                    ),
                colors = transparent(),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
            ) {
                Text(
                    text = action,
                    style = TvFonts.uiStyle(size = 9.0, weight = FontWeight.Medium, letterSpacing = 0.scaled, lineHeight = scaleSp(size = 10.0, scaled = true)),
                    color = if (focused) TvStyle.gold else TvStyle.inkSoft
                )
            }
        }
    }
    content()
    Text(
        text = text,
        color = TvStyle.inkSoft,
        style = TvStyle.small,
        fontFamily = TvFonts.body,
        modifier = Modifier.padding(top = 8.dp)
    )
}

/**
 * A full-width card with a label, a two-line subtitle and, when active, an arrow. Its colors come
 * from `card` using the active and focused flags.
 */
@Composable
private fun TvActionRow(
    label: String,
    subtitle: String,
    active: Boolean,
    onClick: () -> Unit,
    onFocus: () -> Unit
) {
    // The focus flag is remembered per `label`, so a row whose label changes starts unfocused
    // until the next focus event.
    var focused by remember(label) { mutableStateOf(false) }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().onFocusChanged { state ->
                if (focused != state.isFocused) onFocus()
                focused = state.isFocused
            },
        colors = card(active, focused),
        shape = CardDefaults.shape(tvPanelShape(8.dp))
    ) {
        Row(
            modifier = Modifier
                .padding(PaddingValues(horizontal = 8.dp, vertical = 7.dp))
                .animateContentSize(spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The text column takes all width left by the arrow, so labels ellipsize instead of
            // pushing the arrow off the card.
            Column(
                modifier = Modifier.weight(1f).animateContentSize(spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow))
            ) {
                Text(
                    text = label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (active) TvStyle.gold else TvStyle.ink,
                    style = TvFonts.uiStyle(
                        size = scaleSp(11.0),
                        weight = FontWeight.SemiBold
                    )
                )
                Text(
                    text = subtitle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = if (active) TvStyle.goldSoft else TvStyle.inkSoft,
                    style = TvStyle.small,
                    fontFamily = TvFonts.body
                )
            }
            if (active) {
                Text(
                    text = "▶",
                    color = TvStyle.gold,
                    style = TvFonts.uiStyle(
                        size = TvTypeScale.capXs.fontSize,
                        weight = FontWeight.Normal,
                        letterSpacing = 0.scaled,
                        lineHeight = TvTypeScale.capXs.lineHeight
                    )
                )
            }
        }
    }
}
