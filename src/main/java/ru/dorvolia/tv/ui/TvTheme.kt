/*
 * Six fixed color palettes for the TV interface. Each pairs a display title with eight colors for
 * background, surfaces, lines, text and gold accents, plus a flag that marks the palette as light.
 */
package ru.dorvolia.tv.ui

import androidx.compose.ui.graphics.Color

/**
 * Each color is an 0xAARRGGBB literal with alpha FF, so every color is fully opaque. light is
 * false for the first three entries and true for the last three.
 */
enum class TvTheme(
    val title: String,
    val background: Color,
    val surface: Color,
    val raised: Color,
    val line: Color,
    val text: Color,
    val muted: Color,
    val gold: Color,
    val goldSoft: Color,
    val light: Boolean
) {
    /**
     * Arguments are positional in the parameter order above, so swapping two of them swaps those
     * roles without any error.
     */
    NAVY("Полночный синий", Color(0xFF172E50), Color(0xFF223C60), Color(0xFF2D4A70), Color(0xFF526B8B), Color(0xFFF6F4ED), Color(0xFFBACAE0), Color(0xFFE8C67D), Color(0xFFF0D9A7), false),
    ROYAL("Королевский синий", Color(0xFF152B57), Color(0xFF243C70), Color(0xFF31518A), Color(0xFF5F79AF), Color(0xFFF7F8FF), Color(0xFFB9C8EA), Color(0xFFF1C878), Color(0xFFFFE4A6), false),
    BURGUNDY("Бургундский зал", Color(0xFF351A2D), Color(0xFF4C263A), Color(0xFF66344A), Color(0xFF80516A), Color(0xFFFFF5F0), Color(0xFFD8B8C0), Color(0xFFE6BC7B), Color(0xFFF6D5A4), false),
    FOREST("Светлый шалфей", Color(0xFFE9F1EC), Color(0xFFF6FAF7), Color(0xFFFFFFFF), Color(0xFFB8C7BD), Color(0xFF20312C), Color(0xFF53675E), Color(0xFF9A6A28), Color(0xFFB47F3B), true),
    GRAPHITE("Светлый графит", Color(0xFFEEF1F4), Color(0xFFFBFCFD), Color(0xFFFFFFFF), Color(0xFFC6CFD7), Color(0xFF25313C), Color(0xFF5B6874), Color(0xFF9A6A28), Color(0xFFB27E3A), true),
    SAND("Светлый бежевый", Color(0xFFF3EBDD), Color(0xFFFCF8EF), Color(0xFFFFFFFF), Color(0xFFD7C6A8), Color(0xFF3D3024), Color(0xFF6F6253), Color(0xFF986A2C), Color(0xFFB37C38), true)
}
