package ru.dorvolia.tv.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object TvStyle {
    /**
     * Compose state, so composables that read these colours recompose when the theme changes. Only
     * load and select can set it.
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

	val navigationBackground get() = if (theme.light) theme.surface.copy(alpha = 0.96f) else theme.background.copy(alpha = 0.94f)

    val red = Color(0xFFB9202B)
	val themes = TvTheme.entries

    fun load(context: Context) {
        val preferences = context.getSharedPreferences("dorvolia_tv_visual", Context.MODE_PRIVATE)
        // The theme is stored by ordinal, so reordering TvTheme changes saved choices. An ordinal
        // out of range falls back to ROYAL.
        theme = TvTheme.entries.getOrNull(preferences.getInt("theme", TvTheme.ROYAL.ordinal)) ?: TvTheme.ROYAL
    }

    fun select(context: Context, value: TvTheme) {
        // The state updates first, and apply() writes the preference asynchronously.
        theme = value
        context.getSharedPreferences("dorvolia_tv_visual", Context.MODE_PRIVATE)
            .edit()
            .putInt("theme", value.ordinal)
            .apply()
    }
}
