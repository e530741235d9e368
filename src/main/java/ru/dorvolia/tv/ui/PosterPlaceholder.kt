package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Matches a 2:3 poster plus its caption: a width of 160dp gives 240dp for the image plus
 * TvPosterCaptionHeight.
 */
@Composable
internal fun SkeletonPoster(
    posterWidth: Dp,
) {
    Box(
        modifier = Modifier
            .width(posterWidth)
            .height(posterWidth * 1.5f + TvPosterCaptionHeight)
            .background(
                color = TvStyle.raised.copy(alpha = 0.28f),
                shape = RoundedCornerShape(12.dp),
            ),
    )
}
