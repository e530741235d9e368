package ru.dorvolia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape

/**
 * Makes any box a remote-control button: it takes focus, shows the card focus treatment and runs
 * [onClick] on OK. The clip keeps the content inside [shape] while it is scaled up.
 */
@Composable
fun Modifier.tvButton(shape: Shape, onClick: () -> Unit): Modifier {
    val focused = remember { mutableStateOf(false) }
    return tvFocusTreatment(focused.value, TvFocusKind.CARD)
        .clip(shape)
        .onFocusChanged { focused.value = it.isFocused }
        .tvClickable(onClick = onClick)
}
