/*
 * Paints the shared TV backdrop behind content: a solid theme background overlaid by three soft
 * radial glows. A helper also provides rounded panel shapes.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

fun Modifier.tvSceneBackground(): Modifier = drawBehind {
	drawRect(TvStyle.background)
    // The main highlight sits near the top right, with its centre at 72% of the width and 12% of
    // the height and a radius of 0.92 of the longer side. On 1920x1080 this puts it at about
    // (1382, 130) with a radius of about 1766.
    drawRect(
		brush = Brush.radialGradient(
			colors = listOf(Color.White.copy(alpha = 0.17f), Color.White.copy(alpha = 0.035f), Color.Transparent),
			center = Offset(size.width * 0.72f, size.height * 0.12f),
			radius = size.maxDimension * 0.92f
		)
	)
    // Faint blue glow near the bottom left.
    drawRect(
		brush = Brush.radialGradient(
			colors = listOf(Color(0xFF9FC9FF).copy(alpha = 0.14f), Color.Transparent),
			center = Offset(size.width * 0.04f, size.height * 0.82f),
			radius = size.maxDimension * 0.70f
		)
	)
    // Smallest white glow, at the bottom right corner.
    drawRect(
		brush = Brush.radialGradient(
			colors = listOf(Color.White.copy(alpha = 0.09f), Color.Transparent),
			center = Offset(size.width * 0.96f, size.height * 0.93f),
			radius = size.maxDimension * 0.55f
		)
	)
}

/** Rounded panel shape of the player's cards. */
fun tvPanelShape(radius: Dp): Shape = RoundedCornerShape(radius)
