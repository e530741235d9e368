/*
 * Holds the app's visual theme as Compose state and exposes colours derived from it, so
 * composables that read them recompose when the theme changes. Fixed shapes and text styles sit
 * alongside. load restores the saved theme from private preferences, and select stores a new
 * choice there. Both must use the same file and key.
 */
package ru.dorvolia.tv.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object TvStyle {
    /**
     * The private setter means only load and select can change the theme.
     */
    var theme by mutableStateOf(TvTheme.ROYAL)
        private set

    val background get() = theme.background
    val surface get() = theme.surface
    val raised get() = theme.raised
    val line get() = theme.line
    val text get() = theme.text
    val muted get() = theme.muted
    val gold get() = theme.gold
    val goldSoft get() = theme.goldSoft

    // Tones of the player panels: ink is the main text, the softer ones are secondary lines.
    val ink get() = theme.text
    val inkSoft get() = theme.muted
    val inkMuted get() = theme.muted.copy(alpha = 0.72f)
    val goldHairline get() = theme.goldSoft

    // Track and knob of the seek bar are round-ended.
    val corner: Shape = CircleShape
    val cornerSmall: Shape = CircleShape

    // Text roles of the player; callers add the font family.
    val label = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp, lineHeight = 16.sp)
    val small = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val tiny = TextStyle(fontSize = 10.sp, lineHeight = 12.sp)
    val button = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)

	/**
	 * Light themes use a nearly opaque surface, while dark ones use the background at 94% opacity.
	 */
	val navigationBackground get() = if (theme.light) theme.surface.copy(alpha = 0.96f) else theme.background.copy(alpha = 0.94f)

    val red = Color(0xFFB9202B)
	val themes = TvTheme.entries

    fun load(context: Context) {
        val preferences = context.getSharedPreferences("dorvolia_tv_visual", Context.MODE_PRIVATE)
        // A missing value, or a stored ordinal outside the current entries (for example 7 when
        // fewer themes exist), falls back to ROYAL.
        theme = TvTheme.entries.getOrNull(preferences.getInt("theme", TvTheme.ROYAL.ordinal)) ?: TvTheme.ROYAL
    }

    fun select(context: Context, value: TvTheme) {
        // The state updates first so the UI switches at once; the theme is stored by ordinal, so
        // reordering TvTheme entries changes which theme a saved value restores.
        theme = value
        context.getSharedPreferences("dorvolia_tv_visual", Context.MODE_PRIVATE)
            .edit()
            .putInt("theme", value.ordinal)
            .apply()
    }
}
