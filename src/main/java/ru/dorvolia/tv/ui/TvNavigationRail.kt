/*
 * Draws the TV side menu and a progress strip for posters. TvNavigationRail animates its width
 * between 224dp and 64dp and shows one clickable row for every TvSection except ACCOUNT and
 * SEARCH. It keeps one FocusRequester per section and publishes the current section's requester to
 * LocalTvNavigation after each composition. When focusSection matches current, it moves focus to
 * that row after three frames, then calls onFocusRestored. TvPosterProgress shows a label and a
 * gold bar sized from CinemaProgress.percent.
 */
package ru.dorvolia.tv.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Text
import ru.dorvolia.tv.R
import ru.dorvolia.tv.data.CinemaProgress
import ru.dorvolia.tv.data.TvSection

/**
 * Key presses inside the menu reach the caller through onMenuIntent, and gaining or losing focus
 * anywhere in the menu reaches it through onMenuFocus.
 */
@Composable
internal fun TvNavigationRail(
    current: TvSection,
    focusSection: TvSection?,
    onFocusRestored: () -> Unit,
    select: (TvSection) -> Unit,
    expanded: Boolean = true,
    onMenuFocus: (Boolean) -> Unit = {},
    onMenuIntent: () -> Unit = {}
) {
    // The map covers every entry, including sections that get no row, so getValue(current) never
    // throws. Because remember has no key, the requesters survive recompositions.
    val sectionFocus = remember { TvSection.entries.associateWith { FocusRequester() } }
    val tvNavigation = LocalTvNavigation.current
    // SideEffect runs after every successful composition, so menuFocus always points at the row
    // for the latest current section.
    SideEffect { tvNavigation.menuFocus = sectionFocus.getValue(current) }
    val width by animateDpAsState(if (expanded) 224.dp else 64.dp, label = "menu-width")
    // zIndex(2f) draws the rail above its siblings, and clipToBounds hides the wider column during
    // the animation. The background alpha is forced to 1 so content behind the rail never shows
    // through.
    Box(Modifier.width(width).fillMaxHeight().zIndex(2f).clipToBounds().background(TvStyle.navigationBackground.copy(alpha = 1f))) {
        // Expanded, the column takes its full 224dp width at once and may overflow the animating
        // Box, which clips it. Labels therefore never rewrap or reflow while the rail expands.
        // Collapsed, it fits the 64dp rail, so Left from a narrow item at the content's left edge
        // still finds the menu. The key handler returns false, so Up, Down and Left still move
        // focus after onMenuIntent runs.
        Column(Modifier.wrapContentWidth(Alignment.Start, unbounded = true).width(if (expanded) 224.dp else 64.dp).fillMaxHeight().testTag(if (expanded) "tv-menu-expanded" else "tv-menu-collapsed").onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key in listOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft)) onMenuIntent(); false }.onFocusChanged { onMenuFocus(it.hasFocus) }.focusGroup().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 8.dp)) {
            Row(Modifier.padding(horizontal = 6.dp, vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painter = painterResource(R.drawable.dorvolia_icon), contentDescription = "Эмблема Предания", modifier = Modifier.size(32.dp))
                // When collapsed, the brand text is hidden with alpha rather than removed, so the
                // header row keeps its height and the rows below do not shift.
                Column(Modifier.alpha(if (expanded) 1f else 0f)) {
                    Text("Предание.ру", color = TvStyle.text, fontSize = 16.sp, fontFamily = TvFonts.brand, maxLines = 1, softWrap = false)
                    Text("ПРАВОСЛАВНЫЙ ОНЛАЙН-КИНОТЕАТР", color = TvStyle.goldSoft, fontSize = 5.4.sp, fontFamily = TvFonts.menu, letterSpacing = 0.2.sp, maxLines = 1, softWrap = false)
                }
            }
            Spacer(Modifier.height(8.dp))
            // ACCOUNT and SEARCH still get requesters in sectionFocus but are never drawn here.
            val destinations = TvSection.entries.filterNot { it == TvSection.ACCOUNT || it == TvSection.SEARCH }
            destinations.forEach { section ->
                var focused by remember(section.ordinal) { mutableStateOf(false) }
                val selected = current == section
                val fund = section == TvSection.FUND
                val focus = sectionFocus.getValue(section)
                // focusRequester and onFocusChanged come before tvClickable, so both bind to the
                // nearest focus target later in the chain.
                Row(
                    Modifier.testTag("tv-menu-${section.slug}").fillMaxWidth().focusRequester(focus)
                        .tvFocusTreatment(focused, TvFocusKind.MENU).clip(RoundedCornerShape(7.dp))
                        .background(
                            when {
                                // Only the selected row gets a tint, gold in the light theme and
                                // faint white otherwise.
                                selected -> if (TvStyle.theme.light) TvStyle.gold.copy(alpha = .13f) else Color.White.copy(alpha = .065f)
                                else -> Color.Transparent
                            }
                        )
                        .onFocusChanged { focused = it.isFocused }.tvClickable(onClick = { select(section) }).heightIn(min = 32.dp)
                        .padding(horizontal = 7.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(18.dp)) {
                        // FUND is always drawn in gold, like the selected section, even when it is
                        // not selected.
                        TvDestinationIcon(section.slug, tint = if (fund || selected) TvStyle.gold else TvStyle.muted)
                    }
                    // Collapsed, the label stays in layout at alpha 0 and ellipsizes on a single
                    // line, so row heights match in both states.
                    Text(section.title, Modifier.alpha(if (expanded) 1f else 0f), color = TvStyle.text, fontSize = 13.5.sp, fontWeight = if (fund || selected) FontWeight.SemiBold else FontWeight.Normal, fontFamily = TvFonts.menu, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(2.dp))
            }
        }
    }
    // The effect restarts whenever focusSection or current changes.
    LaunchedEffect(focusSection, current) {
        // A request for another section is ignored. For example, focusSection FUND with current
        // HOME returns without moving focus.
        if (focusSection != current) return@LaunchedEffect
        // Waiting three frames gives the rows time to compose and lay out before focus is
        // requested.
        repeat(3) { withFrameNanos {} }
        sectionFocus.getValue(current).requestFocus()
        // The caller is told afterwards so it can clear focusSection. Once cleared, the relaunched
        // effect returns at the check above.
        onFocusRestored()
    }
}

/**
 * Draws a label over a thin track, with a gold fill whose width is percent of the track.
 */
@Composable
internal fun TvPosterProgress(progress: CinemaProgress, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().background(Color(0xD90E2442)).padding(top = 6.dp)) {
        // Completed audio reads "Прослушано". A video at percent 42 reads "42% · просмотрено".
        // With no percent and not completed, the label is "Начато".
        val label = when {
            progress.completed -> if (progress.kind == "audio") "Прослушано" else "Просмотрено"
            progress.percent != null -> "${progress.percent}% · ${if (progress.kind == "audio") "прослушано" else "просмотрено"}"
            else -> "Начато"
        }
        Text(label, Modifier.padding(horizontal = 9.dp, vertical = 3.dp), color = TvStyle.text, fontSize = 10.sp)
        Box(Modifier.fillMaxWidth().height(3.dp).background(TvStyle.line)) {
            // The fraction is clamped to [0, 1]. Percent 37 gives 0.37, 150 gives a full bar, and
            // null gives an empty one.
            Box(Modifier.fillMaxWidth(((progress.percent ?: 0) / 100f).coerceIn(0f, 1f)).height(3.dp).background(TvStyle.gold))
        }
    }
}
