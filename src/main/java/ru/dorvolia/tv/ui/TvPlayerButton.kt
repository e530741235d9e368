/*
 * Draws a TV player's seek bar and a round player button as Compose content. The seek bar is
 * stacked layers: a translucent track, a gold fill scaled by progress, chapter ticks, and a
 * circular handle. All of them grow while the shared state is true. The button keeps its own
 * focus flag, which onTvPlayerButtonFocus updates from focus events and which
 * tvPlayerButtonFocused reads to drive the focus styling.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.dorvolia.tv.data.TvMediaChapter

// Top-level UI functions of the TV player overlay: the seek bar's content and
// the player button, with the helpers they use.
@Composable
private fun TvSeekBarContent(
    boxScope: BoxWithConstraintsScope,
    progress: Float,
    durationMs: Long,
    chapters: List<TvMediaChapter>,
    state: MutableState<Boolean>,
) {
    // A thick bar raises the track from 5 to 7 dp, the handle from 12 to 17 dp, and turns the
    // handle white.
    val thickBar = state.value
    val barHeight = if (thickBar) 7.dp else 5.dp
    val handleSize = if (thickBar) 17.dp else 12.dp
    val barShape = CircleShape
    // These children are emitted in order into the caller's box, so each later layer draws over
    // the earlier ones.
    Box(
        Modifier
            .fillMaxWidth()
            .height(barHeight)
            .clip(barShape)
            .background(Color(0x886B7A82)),
    )
    // Progress works as a fraction of the width, so 0.25 fills a quarter of the track.
    Box(Modifier.fillMaxWidth(progress).height(barHeight).clip(barShape).background(TvStyle.gold))
    // Skipping ticks when the duration is zero avoids dividing by zero in the position
    // calculation.
    if (durationMs > 0) {
        // Chapter ticks at each chapter start inside the track
        Canvas(Modifier.fillMaxWidth().height(10.dp)) {
            // Ticks at 0 and at or past the end are dropped. For example, duration 600000 with a
            // chapter at 150000 puts its tick at a quarter of the width.
            chapters.filter { it.startMs in 1 until durationMs }.forEach { chapter ->
                val x = size.width * chapter.startMs / durationMs
                drawLine(
                    TvStyle.text,
                    Offset(x, 0f),
                    Offset(x, size.height),
                    1.dp.toPx(),
                )
            }
        }
    }
    // The handle moves over maxWidth minus its own size so it never overflows. For example, 400 dp
    // wide, a 12 dp handle and progress 0.5 give an offset of 194 dp.
    Box(
        Modifier
            .offset(x = (boxScope.maxWidth - handleSize) * progress)
            .size(handleSize)
            .clip(CircleShape)
            .background(if (thickBar) Color.White else TvStyle.gold),
    )
}
@Composable
internal fun TvPlayerButton(
    symbol: String,
    label: String,
    action: () -> Unit,
    onInteract: () -> Unit,
    modifier: Modifier = Modifier,
    prominent: Boolean = false,
    enabled: Boolean = true,
    selected: Boolean = false,
    // Marks the button whose panel is open, or the sleep timer while it runs: a gold glyph.
    active: Boolean = false,
) {
    // The flag is remembered per button across recompositions.
    val focused = remember { mutableStateOf(false) }
    val size = if (prominent) 68.dp else 52.dp
    // The caller's modifier comes first, so the fixed size and focus styling are applied after it.
    val clickable = modifier
        .size(size)
        .tvFocusTreatment(
            tvPlayerButtonFocused(focused),
            TvFocusKind.PLAYER,
            if (prominent || selected) TvStyle.background else TvStyle.goldSoft,
        )
        .onFocusChanged { onTvPlayerButtonFocus(onInteract, focused, it) }
        .tvPlayerActivation(enabled) {
            // onInteract runs before the button's own action on every activation.
            onInteract()
            action()
        }.semantics { contentDescription = label }.focusable(enabled)
    Box(modifier = clickable, contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(
                    if (prominent || selected) TvStyle.gold else TvStyle.surface,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The disabled style wins over prominent or selected colouring.
            val glyphColor = when {
                !enabled -> TvStyle.muted.copy(alpha = .4f)
                prominent || selected -> TvStyle.background
                active -> TvStyle.gold
                else -> TvStyle.text
            }
            TvPlayerGlyph(symbol, label, glyphColor, prominent)
        }
    }
}
