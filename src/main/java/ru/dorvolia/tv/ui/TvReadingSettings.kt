/*
 * Holds the reading font choice and text size as Compose state, so composables that read them
 * recompose on change. The values are backed by the "tv_reading" SharedPreferences file. load
 * copies the stored values in with clamping, and save clamps, updates the state and writes
 * asynchronously through apply.
 */
package ru.dorvolia.tv.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily

object TvReadingSettings {
    var fontIndex by mutableIntStateOf(0)
        private set

    var size by mutableIntStateOf(17)
        private set

    val font: FontFamily
        get() = when (fontIndex) {
            1 -> TvFonts.body
            2 -> TvFonts.lora
            else -> TvFonts.reading
        }

    fun load(context: Context) {
        val prefs = context.getSharedPreferences("tv_reading", Context.MODE_PRIVATE)
        fontIndex = prefs.getInt("font", 0).coerceIn(0, 2)
        size = prefs.getInt("size", 17).coerceIn(14, 24)
    }

    fun save(context: Context, font: Int = fontIndex, textSize: Int = size) {
        fontIndex = font.coerceIn(0, 2)
        size = textSize.coerceIn(14, 24)
        context.getSharedPreferences("tv_reading", Context.MODE_PRIVATE).edit()
            .putInt("font", fontIndex)
            .putInt("size", size)
            .apply()
    }
}
