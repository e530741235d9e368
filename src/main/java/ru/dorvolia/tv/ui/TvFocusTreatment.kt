/*
 * Draws a TV focus effect on an item. When focused, the item's scale animates over 140 ms toward
 * the scale for its kind, and otherwise back to 1. A rounded outline is drawn over the content
 * only while the item is focused. The focused item is raised in z-order so its enlarged layer
 * overlaps its neighbours. Outline inset and corner radius depend on TvFocusKind, but the stroke
 * itself is always 1 dp wide.
 */
package ru.dorvolia.tv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
fun Modifier.tvFocusTreatment(
    focused: Boolean,
    kind: TvFocusKind = TvFocusKind.CARD,
    outlineColor: Color = TvStyle.goldSoft
): Modifier {
    val scale by animateFloatAsState(
        targetValue = if (focused) kind.scale else 1f,
        animationSpec = tween(durationMillis = 140),
        label = "tv-focus-scale"
    )
    return zIndex(if (focused) 1f else 0f)
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            // MENU and TEXT grow from the middle of the left edge, so that edge stays in place;
            // other kinds grow from the centre.
            transformOrigin = when (kind) {
                TvFocusKind.MENU, TvFocusKind.TEXT -> TransformOrigin(0f, 0.5f)
                else -> TransformOrigin.Center
            }
        }
        .drawWithContent {
            // Content is drawn first so the outline sits on top of it.
            drawContent()
            if (focused) {
                // This value only sets the inset on each side, not the stroke width.
                val outlineWidth = when (kind) {
                    TvFocusKind.TEXT -> 1.dp.toPx()
                    TvFocusKind.POSTER, TvFocusKind.CARD -> 2.dp.toPx()
                    else -> 0.5.dp.toPx()
                }
                val outlineRadius = when (kind) {
                    TvFocusKind.TEXT, TvFocusKind.MENU -> 7.dp.toPx()
                    TvFocusKind.BUTTON -> 24.dp.toPx()
                    // Half the smaller side turns a square item into a circle.
                    TvFocusKind.PLAYER -> size.minDimension / 2f
                    else -> 12.dp.toPx()
                }
                // For CARD at density 2, outlineWidth is 4 px, so a 200x100 item gets a 192x92
                // rectangle at (4,4); small items are clamped to zero size.
                val inset = outlineWidth * 2f
                drawRoundRect(
                    color = outlineColor,
                    topLeft = Offset(outlineWidth, outlineWidth),
                    size = Size(
                        width = (size.width - inset).coerceAtLeast(0f),
                        height = (size.height - inset).coerceAtLeast(0f)
                    ),
                    cornerRadius = CornerRadius(outlineRadius),
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }
}
