/*
 * Draws a remote-controlled seek bar that keeps an unconfirmed target position in local state
 * until it is confirmed or focus leaves. Left and right keys move that pending position by the
 * configured seconds, clamped to 0..duration. Centre or Enter first pins the current position, and
 * a second press hands it to onConfirm; losing focus instead commits it through onSeekTo. The
 * chapter title, track fill, knob and hint all read the pending position when one exists, so the
 * target is previewed before playback moves. onScrubbing(true) and onScrubbing(false) bracket the
 * span in which a pending position exists.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.TvMediaChapter
import ru.dorvolia.tv.data.tvActiveChapter

@Composable
internal fun TvSeekBar(
    position: Long,
    duration: Long,
    enabled: Boolean,
    chapters: List<TvMediaChapter>,
    onSeekTo: (Long) -> Unit,
    onConfirm: (Long) -> Unit,
    onScrubbing: (Boolean) -> Unit,
    onInteract: () -> Unit,
    backSeconds: Int,
    forwardSeconds: Int,
    onChapters: () -> Unit,
    focusRequester: FocusRequester,
) {
    var focused by remember { mutableStateOf(false) }
    /** Текущее положение при перемотке (ещё не подтверждено). */
    var pendingPosition by remember { mutableStateOf<Long?>(null) }
    // A pending target takes precedence over the live playback position for every label and for
    // the fill, so the bar shows where the seek will land.
    val labelPosition = pendingPosition ?: position
    // For example, 30000 ms of 120000 ms gives 0.25; a zero duration yields 0 instead of dividing
    // by zero, and the clamp keeps a position past the end at a full bar.
    val fraction = if (duration > 0L) {
        (labelPosition.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }

    // Clamps before storing, so pressing back 10 s at 5000 ms pins 0 rather than a negative value;
    // each step also reports scrubbing and interaction to the caller.
    fun scrub(newPosition: Long) {
        val clamped = newPosition.coerceIn(0L, duration)
        pendingPosition = clamped
        onScrubbing(true)
        onInteract()
    }

    val seekModifier = Modifier
        .fillMaxWidth()
        .testTag("tv-player-seek")
        .focusRequester(focusRequester)
        .onFocusChanged { state ->
            focused = state.isFocused
            if (state.isFocused) {
                onInteract()
            } else {
                // Leaving the bar with a pending target seeks through onSeekTo rather than
                // onConfirm, then clears the target and ends scrubbing; with nothing pending,
                // focus loss does nothing.
                pendingPosition?.let { pending ->
                    onSeekTo(pending)
                    pendingPosition = null
                    onScrubbing(false)
                }
            }
        }
        .onKeyEvent { event ->
            // Only key-downs act, so one press moves or confirms once, not again on its release.
            if (!enabled || event.type != KeyEventType.KeyDown) return@onKeyEvent false
            when (event.key) {
                Key.DirectionLeft -> {
                    // Repeated presses accumulate from the pending target, because the playback
                    // position does not move until the seek is committed.
                    val base = pendingPosition ?: position
                    scrub(base - backSeconds * 1000L)
                    true
                }

                Key.DirectionRight -> {
                    val base = pendingPosition ?: position
                    scrub(base + forwardSeconds * 1000L)
                    true
                }

                Key.DirectionCenter, Key.Enter -> {
                    // Первый центр — «зафиксировать» момент; повторный — подтвердить перемотку.
                    val pending = pendingPosition
                    if (pending != null) {
                        onConfirm(pending)
                        pendingPosition = null
                        onScrubbing(false)
                        onInteract()
                    } else {
                        // Pressing with nothing pending pins the current playback position as the
                        // target, which starts scrubbing without moving it.
                        scrub(position)
                    }
                    true
                }

                // Opens chapters without touching any pending target, so a scrub in progress
                // survives the menu.
                Key.Menu -> {
                    onChapters()
                    onInteract()
                    true
                }

                else -> false
            }
        }
        .focusable(enabled)
        .padding(vertical = 9.dp)

    Column(
        modifier = seekModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        tvActiveChapter(chapters, labelPosition)?.let { chapter ->
            Text(
                text = chapter.title,
                color = TvStyle.goldSoft,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(bottom = 7.dp),
            )
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Only chapters strictly inside the media get a marker; starts at zero or at or past
            // the end are dropped, and a zero duration leaves the list empty, so the division
            // never sees zero.
            val markerFractions = remember(chapters, duration) {
                chapters
                    .filter { it.startMs > 0L && it.startMs < duration }
                    .map { it.startMs.toFloat() / duration.toFloat() }
            }
            val trackHeight = when {
                focused -> 7.dp
                else -> 5.dp
            }
            val knobSize = when {
                focused -> 18.dp
                else -> 0.dp
            }
            val inactive = TvStyle.goldHairline.copy(alpha = 0.22f)
            val active = TvStyle.goldSoft
            val halfKnob = knobSize / 2
            // The knob's left edge travels over width minus knob size, which keeps it inside the
            // bar; knobX reduces to maxX times fraction. For example, 400 dp wide, focused (18 dp
            // knob), fraction 0.25 gives 382 × 0.25 = 95.5 dp.
            val maxX = maxWidth - knobSize
            val knobX = halfKnob + maxX * fraction - halfKnob

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(trackHeight)
                    .clip(TvStyle.cornerSmall)
                    .background(inactive),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .height(trackHeight)
                    .clip(TvStyle.cornerSmall)
                    .background(TvStyle.gold.copy(alpha = 0.74f)),
            )
            markerFractions.forEach { markerFraction ->
                val markerX = ((maxX * markerFraction) + halfKnob - 1.dp)
                    .coerceIn(0.dp, maxWidth - 2.dp)
                Box(
                    modifier = Modifier
                        .absoluteOffset(x = markerX, y = 0.dp)
                        .width(2.dp)
                        .height(18.dp)
                        .background(TvStyle.goldSoft),
                )
            }
            // The knob is sized 0 when unfocused, so it is drawn only while the bar has focus.
            if (knobSize > 0.dp) {
                Box(
                    modifier = Modifier
                        .absoluteOffset(x = knobX, y = (18.dp - knobSize) / 2)
                        .size(knobSize)
                        .clip(TvStyle.corner)
                        .background(active),
                )
            }
        }

        if (focused) {
            val hint = when {
                // While a target is pending, the hint shows its time so the user can check the
                // destination before confirming.
                pendingPosition != null -> "К ${tvTimeLabel(labelPosition)} · OK — перейти"
                else -> "← / →  выбрать момент · OK — перейти"
            }
            Text(
                text = hint,
                color = TvStyle.muted,
                fontSize = 11.sp,
            )
        }
    }
}
