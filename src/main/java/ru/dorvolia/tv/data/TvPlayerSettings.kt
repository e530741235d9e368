/*
 * Device-wide player settings kept in their own preferences file, separate from per-owner data.
 * Getters fall back to defaults when a stored seek step or display mode is not in its list, and
 * seek ignores steps outside the list.
 */
package ru.dorvolia.tv.data

import android.content.Context

class TvPlayerSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("tv_player_settings", Context.MODE_PRIVATE)
    fun backSeconds(): Int = prefs.getInt("seek_back", 10).takeIf { it in steps } ?: 10
    fun forwardSeconds(): Int = prefs.getInt("seek_forward", 15).takeIf { it in steps } ?: 15
    fun display(): String = prefs.getString("display", "fit")?.takeIf { it in displays } ?: "fit"
    fun repeat(): String = prefs.getString("repeat", "OFF") ?: "OFF"
    fun shuffle(): Boolean = prefs.getBoolean("shuffle", false)
    /**
     * Writes use apply, so they persist asynchronously; repeat is stored and read without
     * validation.
     */
    fun save(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun saveShuffle(value: Boolean) = prefs.edit().putBoolean("shuffle", value).apply()
    fun seek(back: Boolean, value: Int) {
        if (value in steps) prefs.edit().putInt(if (back) "seek_back" else "seek_forward", value).apply()
    }

    companion object {
        val steps = listOf(5, 10, 15, 30, 60)
        val displays = listOf("fit", "cover", "stretch", "4:3", "16:9")
    }
}
