/*
 * Provides the drawing and formatting helpers for a TV player overlay. A focus handler records a
 * button's focus in shared state and reports an interaction when focus arrives. A glyph
 * renderer draws vector icons for a fixed set of control labels and falls back to plain text for
 * any other label. Pure functions format playback time and speed and clamp seek targets. The focus
 * helpers share one MutableState<Boolean> per button, which is written before it is read, while
 * the remaining functions keep no state.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

internal fun tvPlayerButtonFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setTvPlayerButtonFocused(
    state: MutableState<Boolean>,
    focused: Boolean
) {
    state.value = focused
}

/**
 * Focus is stored first and then read back, so onInteract runs each time the button gains focus and
 * never when it loses it; a focus change to false only updates the state.
 */
internal fun onTvPlayerButtonFocus(
    onInteract: () -> Unit,
    state: MutableState<Boolean>,
    focusState: FocusState
) {
    setTvPlayerButtonFocused(state, focusState.isFocused)
    if (tvPlayerButtonFocused(state)) onInteract()
}

@Composable
internal fun TvPlayerGlyph(
    symbol: String,
    label: String,
    color: Color,
    prominent: Boolean
) {
    // Labels outside this set take the text path, where symbols longer than two characters shrink
    // to 13.sp so they fit; the early return keeps the Canvas out of composition for them.
    if (label !in setOf(
            "Пауза",
            "Воспроизвести",
            "Предыдущий файл",
            "Следующий файл",
            "Настройки воспроизведения",
            "Таймер сна",
            "Части",
            "Список файлов"
        )
    ) {
        Text(
            text = symbol,
            color = color,
            fontSize = if (symbol.length > 2) 13.sp else 18.sp,
            fontWeight = FontWeight.Bold
        )
        return
    }

    // Prominent glyphs get a 30dp canvas and others 22dp; every coordinate below is a fraction of
    // that size, so each shape scales with it.
    Canvas(modifier = Modifier.size(if (prominent) 30.dp else 22.dp)) {
        // Outline style shared by the two ring-based icons; lines and filled paths pass their own
        // widths instead.
        val stroke = Stroke(width = 2.dp.toPx())
        when (label) {
            "Пауза" -> {
                drawLine(
                    color = color,
                    start = Offset(size.width * 0.35f, size.height * 0.2f),
                    end = Offset(size.width * 0.35f, size.height * 0.8f),
                    strokeWidth = 3.dp.toPx()
                )
                drawLine(
                    color = color,
                    start = Offset(size.width * 0.65f, size.height * 0.2f),
                    end = Offset(size.width * 0.65f, size.height * 0.8f),
                    strokeWidth = 3.dp.toPx()
                )
            }

            "Воспроизвести" -> {
                // Filled triangle with its flat side at 0.3 of the width and its apex at 0.78,
                // centred vertically at half height.
                val path = Path().apply {
                    moveTo(size.width * 0.3f, size.height * 0.18f)
                    lineTo(size.width * 0.78f, size.height * 0.5f)
                    lineTo(size.width * 0.3f, size.height * 0.82f)
                    close()
                }
                drawPath(path, color)
            }

            "Следующий файл", "Предыдущий файл" -> {
                // Both skip icons share this branch: the bar sits at 0.7 or 0.3 of the width and
                // the triangle is mirrored (0.18↔0.82, 0.62↔0.38), so its apex points at the bar
                // with a 0.08-width gap.
                val next = label == "Следующий файл"
                val bar = if (next) 0.7f else 0.3f
                drawLine(
                    color = color,
                    start = Offset(size.width * bar, size.height * 0.2f),
                    end = Offset(size.width * bar, size.height * 0.8f),
                    strokeWidth = 2.dp.toPx()
                )
                val path = Path().apply {
                    if (next) {
                        moveTo(size.width * 0.18f, size.height * 0.2f)
                        lineTo(size.width * 0.62f, size.height * 0.5f)
                        lineTo(size.width * 0.18f, size.height * 0.8f)
                    } else {
                        moveTo(size.width * 0.82f, size.height * 0.2f)
                        lineTo(size.width * 0.38f, size.height * 0.5f)
                        lineTo(size.width * 0.82f, size.height * 0.8f)
                    }
                    close()
                }
                drawPath(path, color)
            }

            "Настройки воспроизведения" -> {
                drawCircle(
                    color = color,
                    radius = size.minDimension * 0.27f,
                    center = center,
                    style = stroke
                )
                // Eight ticks spaced PI/4 apart run from 0.34 to 0.46 of the smaller side, just
                // outside the 0.27 ring; index 2 gives PI/2, which points down because y grows
                // downward.
                repeat(8) { index ->
                    val angle = index * Math.PI / 4.0
                    val start = Offset(
                        x = center.x + cos(angle).toFloat() * size.minDimension * 0.34f,
                        y = center.y + sin(angle).toFloat() * size.minDimension * 0.34f
                    )
                    val end = Offset(
                        x = center.x + cos(angle).toFloat() * size.minDimension * 0.46f,
                        y = center.y + sin(angle).toFloat() * size.minDimension * 0.46f
                    )
                    drawLine(
                        color = color,
                        start = start,
                        end = end,
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }

            "Таймер сна" -> {
                drawCircle(
                    color = color,
                    radius = size.minDimension * 0.34f,
                    center = center,
                    style = stroke
                )
                // Two hands from the centre: one straight up to 0.27 of the height, the other down
                // and right to (0.68, 0.58).
                drawLine(
                    color = color,
                    start = center,
                    end = Offset(center.x, size.height * 0.27f),
                    strokeWidth = 2.dp.toPx()
                )
                drawLine(
                    color = color,
                    start = center,
                    end = Offset(size.width * 0.68f, size.height * 0.58f),
                    strokeWidth = 2.dp.toPx()
                )
            }

            "Части" -> {
                // Three even bars, as the ≡ sign the button stands for.
                listOf(0.3f, 0.5f, 0.7f).forEach { y ->
                    drawLine(
                        color = color,
                        start = Offset(size.width * 0.22f, size.height * y),
                        end = Offset(size.width * 0.78f, size.height * y),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }

            "Список файлов" -> {
                // A list: a dot and a line for each of three rows.
                listOf(0.28f, 0.5f, 0.72f).forEach { y ->
                    drawCircle(
                        color = color,
                        radius = 1.6.dp.toPx(),
                        center = Offset(size.width * 0.24f, size.height * y)
                    )
                    drawLine(
                        color = color,
                        start = Offset(size.width * 0.38f, size.height * y),
                        end = Offset(size.width * 0.8f, size.height * y),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }
        }
    }
}

fun tvTimeLabel(milliseconds: Long): String {
    // Negative input clamps to 0, and integer division drops the sub-second remainder.
    val totalSeconds = milliseconds.coerceAtLeast(0L) / 1_000L
    val hours = totalSeconds / 3_600
    val minutes = totalSeconds / 60 % 60
    val seconds = totalSeconds % 60
    // Hours show only when non-zero, e.g. 3_725_000 ms → 3725 s → "1:02:05", while 65_000 ms →
    // "1:05"; Locale.ROOT keeps the digits independent of the device locale.
    return if (hours > 0) {
        String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
    }
}

fun tvSpeedLabel(speed: Float): String {
    // toInt truncates toward zero, so only whole speeds lose the decimal: 2.0f gives "2×", while
    // 1.5f keeps the Float text "1.5×".
    val rounded = speed.toInt()
    return if (speed == rounded.toFloat()) "$rounded×" else "$speed×"
}

fun tvSeekTargetMs(
    position: Long,
    duration: Long,
    delta: Long
): Long {
    // A negative duration becomes 0 and the position is clamped into [0, max], so every result
    // stays within that range.
    val max = duration.coerceAtLeast(0L)
    val current = position.coerceIn(0L, max)
    return if (delta >= 0) {
        // The forward step is capped at the remaining distance: with duration 10_000, position
        // 9_000 and delta 5_000, the result is 9_000 + 1_000 = 10_000.
        current + delta.coerceAtMost(max - current)
    } else {
        // Negating Long.MIN_VALUE would overflow, so it is treated as the largest rewind.
        val rewind = if (delta == Long.MIN_VALUE) Long.MAX_VALUE else -delta
        // The rewind is capped at current, so the result stops at 0: with position 3_000 and delta
        // -5_000, the result is 0.
        current - rewind.coerceAtMost(current)
    }
}
