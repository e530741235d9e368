package ru.dorvolia.tv.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ru.dorvolia.tv.R

/**
 * Fonts of the TV app. TV text is styled explicitly per call site, so each role is a
 * FontFamily.
 */
object TvFonts {
    /** Decorative display face — Days One. */
    val brand = FontFamily(
        Font(R.font.days_one, weight = FontWeight.Normal),
    )

    /** Body face — Nunito. */
    val body = FontFamily(
        Font(R.font.nunito_regular, weight = FontWeight.Normal),
        Font(R.font.nunito_semibold, weight = FontWeight.SemiBold),
        Font(R.font.nunito_bold, weight = FontWeight.Bold),
        Font(R.font.nunito_italic, weight = FontWeight.Normal, style = FontStyle.Italic),
    )

    /** Menu face — Exo 2. */
    val menu = FontFamily(
        Font(R.font.exo2_regular, weight = FontWeight.Normal),
        Font(R.font.exo2_semibold, weight = FontWeight.SemiBold),
        Font(R.font.exo2_bold, weight = FontWeight.Bold),
    )

    /** Lora. */
    val lora = FontFamily(
        Font(R.font.lora_regular, weight = FontWeight.Normal),
        Font(R.font.lora_semibold, weight = FontWeight.SemiBold),
        Font(R.font.lora_bold, weight = FontWeight.Bold),
        Font(R.font.lora_italic, weight = FontWeight.Normal, style = FontStyle.Italic),
    )

    /** Long-form reading face — Merriweather. */
    val reading = FontFamily(
        Font(R.font.merriweather_regular, weight = FontWeight.Normal),
        Font(R.font.merriweather_bold, weight = FontWeight.Bold),
        Font(R.font.merriweather_italic, weight = FontWeight.Normal, style = FontStyle.Italic),
    )

    /** Church Slavonic glyphs — Ponomar. */
    val churchSlavonic = FontFamily(Font(R.font.ponomar_regular))

    /** Headings use the brand face. */
    val heading: FontFamily get() = brand

    /** Times and counters use the menu face. */
    val meta: FontFamily get() = menu

    /** Quotes use Lora, the one face here with an italic for larger script-like text. */
    val script: FontFamily get() = lora

    /** Interface text style in the menu face. */
    fun uiStyle(
        size: TextUnit,
        weight: FontWeight,
        letterSpacing: TextUnit = TextUnit.Unspecified,
        lineHeight: TextUnit = TextUnit.Unspecified,
    ): TextStyle = TextStyle(fontFamily = menu, fontSize = size, fontWeight = weight, letterSpacing = letterSpacing, lineHeight = lineHeight)

    /** The same with the size in sp. */
    fun uiStyle(
        size: Double,
        weight: FontWeight,
        letterSpacing: TextUnit = TextUnit.Unspecified,
        lineHeight: TextUnit = TextUnit.Unspecified,
    ): TextStyle = uiStyle(size.sp, weight, letterSpacing, lineHeight)
}
