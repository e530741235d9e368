/*
 * Draws a full-screen splash that stacks a dark diagonal gradient, a looping Lottie rain
 * animation, a tilted rounded pad and a centered icon image. The animation and pad appear only
 * once the raw composition has loaded. The gradient stops are shared between the background and
 * the pad's brush. The duration constant is exported but not read here.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition

import ru.dorvolia.tv.R

/**
 * Splash length in milliseconds; nothing in this file reads it, so callers decide how long the
 * splash stays visible.
 */
const val TvSplashDurationMillis = 3000L

/**
 * Stops run from 0 to 1 in ascending order and are spread with * into the vararg colorStops of
 * both gradients.
 */
private val rainBackground = arrayOf(
    0.0f to Color.Black,
    0.55f to Color(0xFF111111),
    1.0f to Color(0xFF1A1A1A),
)

@Composable
fun TvRainSplash() {
    // This stays null until the raw resource is parsed; the delegate makes the composable
    // recompose when it becomes ready.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.rain))

    // Children draw in declaration order, so the icon sits above the pad, which sits above the
    // rain.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(colorStops = *rainBackground)),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, only the gradient and the icon are visible.
        composition?.let { readyComposition ->
            LottieAnimation(
                composition = readyComposition,
                modifier = Modifier.fillMaxSize(),
                iterations = LottieConstants.IterateForever,
                contentScale = ContentScale.Crop,
                safeMode = true,
            )

            // Tilted pad under the logo with a wider translucent halo, painted with the background gradient.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // At density 2 this gives 544px, and every pad measurement scales from it.
                val logoSize = 272.dp.toPx()
                // At 544px, the center shifts 43.52px right and 130.56px down from the middle of
                // the screen.
                val center = Offset(
                    x = size.width / 2f + logoSize * 0.08f,
                    y = size.height / 2f + logoSize * 0.24f,
                )
                val shadowBrush = Brush.linearGradient(
                    colorStops = *rainBackground,
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                )
                // Because the pad is 1.28 wide, an offset of 0.64 centers it horizontally on
                // center.
                val padTopLeft = Offset(
                    x = center.x - logoSize * 0.64f,
                    y = center.y - logoSize * 0.12f,
                )
                val padSize = Size(logoSize * 1.28f, logoSize * 1.1f)
                val previousSize = drawContext.size
                drawContext.canvas.save()
                try {
                    // The 6° rotation pivots on center and applies to both rectangles and to their
                    // brush.
                    drawContext.transform.rotate(6f, center)
                    // The halo extends 0.12 to each side, 0.1 above and 0.14 below.
                    drawRoundRect(
                        brush = shadowBrush,
                        topLeft = padTopLeft - Offset(logoSize * 0.12f, logoSize * 0.1f),
                        size = Size(padSize.width + logoSize * 0.24f, padSize.height + logoSize * 0.24f),
                        cornerRadius = CornerRadius(logoSize * 0.5f),
                        alpha = 0.72f,
                    )
                    // It is drawn after the halo so it covers the halo's interior.
                    drawRoundRect(
                        brush = shadowBrush,
                        topLeft = padTopLeft,
                        size = padSize,
                        cornerRadius = CornerRadius(logoSize * 0.42f),
                    )
                } finally {
                    // This pops the rotation so that later drawing isn't tilted.
                    drawContext.canvas.restore()
                    drawContext.size = previousSize
                }
            }
        }

        Image(
            painter = painterResource(id = R.drawable.dorvolia_icon),
            contentDescription = null,
            modifier = Modifier.size(172.dp),
        )
    }
}
