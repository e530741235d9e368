/*
 * Builds a focusable TV settings row: focus changes update local state that drives the shared
 * focus styling and fire a callback on each gain, while clicks run the supplied action.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// A focusable settings row that shows a label on the left and a value on the right,
// and reports when it gains focus.
@Composable
internal fun TvOptionRow(label: String, marker: String, action: () -> Unit, onInteract: () -> Unit, initialFocus: FocusRequester? = null) {
    // Starts false and is set only by onFocusChanged; tvFocusTreatment reads it, so the highlight
    // follows real focus.
    var focused by remember { mutableStateOf(false) }
    // A focus requester is attached only when one is given, so a caller can move focus here;
    // otherwise the base modifier passes through unchanged.
    val focusableModifier = Modifier
        .fillMaxWidth()
        .let { base -> initialFocus?.let { base.focusRequester(it) } ?: base }
    // Padding comes last, so styling and background span the full row. onInteract fires on every
    // focus gain, not on click.
    Row(
        modifier = focusableModifier
            .tvFocusTreatment(focused, TvFocusKind.BUTTON)
            .background(TvStyle.surface, RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused; if (focused) onInteract() }
            .tvClickable(onClick = action)
            .padding(horizontal = 11.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Weight gives the label all leftover width, so a long label wraps while the value stays
        // at the right edge, aligned with its first line.
        Text(label, modifier = Modifier.weight(1f), color = TvStyle.text, fontSize = 13.sp)
        Text(marker, color = TvStyle.goldSoft, fontSize = 12.sp)
    }
}
