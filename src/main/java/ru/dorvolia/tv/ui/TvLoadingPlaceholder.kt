/*
 * Shows text in the soft gold style with its opacity pulsing endlessly, using the body font at
 * 15sp unless the caller overrides them.
 */
package ru.dorvolia.tv.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun TvLoadingPlaceholder(
    text: String,
    modifier: Modifier = Modifier,
    fontFamily: FontFamily = TvFonts.body,
    fontSize: TextUnit = 15.sp
) {
    val transition = rememberInfiniteTransition(label = "tv-loading-placeholder")
    // Alpha moves from 0.34 to 0.78 over 900ms and then reverses, so one full pulse takes 1800ms
    // and the text never becomes fully transparent or fully opaque.
    val alpha by transition.animateFloat(
        initialValue = 0.34f,
        targetValue = 0.78f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "tv-loading-alpha"
    )
    Text(
        text = text,
        modifier = modifier,
        color = TvStyle.goldSoft.copy(alpha = alpha),
        fontSize = fontSize,
        fontFamily = fontFamily
    )
}
