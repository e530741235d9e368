package ru.dorvolia.tv.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Type scale of the small interface captions. */
object TvTypeScale {
    val capXs = TextStyle(fontSize = 9.sp, lineHeight = 11.sp)
}

/**
 * Size in sp. The app has no interface-scale setting, so a [scaled] size is the same as a plain
 * one; the flag only marks the sizes that would follow such a setting.
 */
fun scaleSp(size: Double, scaled: Boolean = false): TextUnit = size.sp

/** Letter spacing and similar small measures in sp. */
val Number.scaled: TextUnit get() = toDouble().sp
