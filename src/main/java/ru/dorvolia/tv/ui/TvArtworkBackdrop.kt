package ru.dorvolia.tv.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * Full-size artwork behind a page, dimmed and fading into the theme background so text on top
 * stays readable. Without a bitmap only the scene background shows.
 */
@Composable
fun TvArtworkBackdrop(bitmap: Bitmap?) {
    Box(Modifier.fillMaxSize().tvSceneBackground()) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.32f),
                contentScale = ContentScale.Crop,
            )
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            listOf(TvStyle.background, TvStyle.background.copy(alpha = 0.82f), TvStyle.background.copy(alpha = 0.35f)),
                        ),
                    ),
            )
        }
    }
}
