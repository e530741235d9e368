/*
 * Provides the shared no-ripple click modifiers and the standard button for the TV screens. Each
 * modifier helper remembers its own interaction source and passes a null indication, so pressing
 * draws no ripple. TvButton handles clicks through tvClickable and draws focus through
 * tvFocusTreatment. It keeps its own focus flag, which onFocusChanged writes. The primary flag
 * switches the fill, the outline tint and the text colour together.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// -----------------------------------------------------------------------------
// Единая кнопка.
// -----------------------------------------------------------------------------

/** Кликабельность без ripple-индикации. */
@Composable
fun Modifier.tvClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // Remembered, so the same interaction source is kept across recompositions of this call site
    // instead of a new one being made each time.
    val source = remember { MutableInteractionSource() }
    return clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
}

/**
 * Короткое и длинное действие на одной цели, без ripple-индикации.
 */
@Composable
fun Modifier.tvCombinedClickable(onClick: () -> Unit, onLongClick: () -> Unit): Modifier {
    // Same pattern as tvClickable: one remembered source and no indication, with the long press
    // handled by the same target.
    val source = remember { MutableInteractionSource() }
    return combinedClickable(
        interactionSource = source,
        indication = null,
        onClick = onClick,
        onLongClick = onLongClick
    )
}

/**
 * Кнопка с градиентной заливкой, обводкой фокуса, необязательной отметкой
 * выбора и ведущим элементом.
 */
@Composable
fun TvButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    compact: Boolean = false,
    leading: (@Composable () -> Unit)? = null
) {
    // Focus is tracked in local state. onFocusChanged, later in the modifier chain, writes it, and
    // tvFocusTreatment, earlier in the chain, reads it. The outline therefore changes on the
    // recomposition after focus moves.
    val focused = remember { mutableStateOf(false) }
    val gold = Color(0xFFFFE600)
    val shape = RoundedCornerShape(24.dp)
    // Светлая основная и тёмная вторичная заливка.
    val fill = if (primary) Brush.linearGradient(listOf(gold, Color(0xFFFFEB33)))
    else Brush.linearGradient(listOf(TvStyle.surface, TvStyle.raised.copy(alpha = 0.8f)))
    // Фокус оформляет tvFocusTreatment.
    Row(modifier = modifier
        .tvFocusTreatment(focused.value, TvFocusKind.BUTTON, if (primary) Color(0xFF44391E) else TvStyle.goldSoft)
        .background(fill, shape)
        .onFocusChanged { focused.value = it.isFocused }
        .tvClickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = if (compact) 12.dp else 19.dp, vertical = if (compact) 8.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        leading?.invoke()
        // The check mark sits between the leading element and the label. On primary buttons it
        // uses the same dark tone as the label, and on other buttons it uses the soft gold.
        if (selected) Text("\u2713", color = if (primary) Color(0xFF2C251B) else TvStyle.goldSoft, fontSize = 14.sp)
        // Disabling only dims the label to 45% alpha, while tvClickable with enabled false blocks
        // the click. Compact buttons cut the label to one line with an ellipsis; otherwise
        // maxLines is Int.MAX_VALUE, so the label can wrap.
        Text(label, color = (if (primary) Color(0xFF2C251B) else TvStyle.text).copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = if (compact) 13.sp else 14.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = TvFonts.menu,
            maxLines = if (compact) 1 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis)
    }
}
