package ru.dorvolia.tv.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.CardColors
import androidx.tv.material3.SelectableChipColors
import androidx.tv.material3.SelectableChipShape

/**
 * Colours of a panel card. The callers track focus themselves and pass it in, so one colour pair
 * serves every state: raised while focused, a gold wash on the active entry, else the panel surface.
 */
internal fun card(active: Boolean, focused: Boolean): CardColors {
    val container = when {
        focused -> TvStyle.raised
        active -> TvStyle.gold.copy(alpha = 0.13f)
        else -> Color.Transparent
    }
    return CardColors(containerColor = container, contentColor = TvStyle.ink)
}

/** Colours of a speed chip: gold once selected, raised under focus. */
internal fun speed(): SelectableChipColors = SelectableChipColors(
    containerColor = TvStyle.surface,
    contentColor = TvStyle.ink,
    focusedContainerColor = TvStyle.raised,
    selectedContainerColor = TvStyle.gold.copy(alpha = 0.22f),
    focusedSelectedContainerColor = TvStyle.gold.copy(alpha = 0.34f),
)

/** Round-ended chips in every state. */
internal fun chipShape(): SelectableChipShape = SelectableChipShape(RoundedCornerShape(50))

/** A text button with no fill of its own, so only its label shows. */
internal fun transparent(): ButtonColors = ButtonColors(
    containerColor = Color.Transparent,
    contentColor = TvStyle.inkSoft,
    disabledContainerColor = Color.Transparent,
    disabledContentColor = TvStyle.inkMuted,
)
