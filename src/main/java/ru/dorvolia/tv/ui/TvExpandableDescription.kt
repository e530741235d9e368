/*
 * Shows a long text that starts cut to five lines and at most 112dp tall, and can be opened to a
 * scrollable box of up to 350dp. The text layout callback records whether the cut version hides
 * text. That flag decides whether the block can be clicked and whether an arrow is drawn. Click,
 * OK and BACK change the shared expanded state, and each change scrolls back to the top.
 */
package ru.dorvolia.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch

/**
 * Expandable description: click/OK toggles expansion; BACK collapses. In the
 * expanded state the content becomes scrollable, and D-pad up/down scrolls it
 * internally while there is room to scroll.
 */

@Composable
internal fun TvExpandableDescription(
    body: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on body, so new text starts collapsed and its overflow is measured again.
    var expanded by remember(body) { mutableStateOf(false) }
    var hasOverflow by remember(body) { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    val descriptionScrollState = rememberScrollState()
    val scope = rememberCoroutineScope()

    // Enabled only while expanded, so BACK in the collapsed state goes on to outer handlers.
    BackHandler(enabled = expanded) {
        expanded = false
        scope.launch { descriptionScrollState.scrollTo(0) }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .tvFocusTreatment(focused, TvFocusKind.TEXT)
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { event ->
                if (!expanded || event.type != KeyEventType.KeyDown) {
                    // Returning false lets the key reach normal focus movement.
                    return@onKeyEvent false
                }
                // Step is in pixels, the unit of ScrollState.value. With value 300 and maxValue
                // 400, Down gives min(480, 400) = 400. With value 100, Up gives max(-80, 0) = 0.
                val step = 180
                val newScroll = when (event.key) {
                    Key.DirectionUp -> (descriptionScrollState.value - step)
                        .coerceAtLeast(0)

                    Key.DirectionDown -> (descriptionScrollState.value + step)
                        .coerceAtMost(descriptionScrollState.maxValue)

                    else -> descriptionScrollState.value
                }
                // At an edge the new offset equals the current one, so the key is not consumed and
                // the D-pad moves focus out of the block.
                if (newScroll != descriptionScrollState.value) {
                    scope.launch { descriptionScrollState.scrollTo(newScroll) }
                    true
                } else {
                    false
                }
            }
            .tvClickable(hasOverflow || expanded) {
                // Only clickable when text is hidden or already open. Each toggle also resets the
                // scroll so the next open starts at the top.
                expanded = !expanded
                scope.launch { descriptionScrollState.scrollTo(0) }
            }
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Scrolling is switched on only when expanded. The collapsed box relies on the five-line
        // cut instead.
        Box(
            modifier = Modifier
                .heightIn(max = if (expanded) 350.dp else 112.dp)
                .verticalScroll(descriptionScrollState, enabled = expanded),
        ) {
            // Overflow is recorded only from the collapsed layout. An unlimited-line layout has no
            // overflow and would clear the flag.
            Text(
                text = body,
                color = TvStyle.muted,
                fontSize = 15.sp,
                fontFamily = TvFonts.body,
                lineHeight = 22.sp,
                maxLines = if (expanded) Int.MAX_VALUE else 5,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { result ->
                    if (!expanded) hasOverflow = result.hasVisualOverflow
                },
            )
            // Arrow points down when text is hidden and up when it can be collapsed.
            if (hasOverflow || expanded) {
                Text(
                    text = if (expanded) "↑" else "↓",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 3.dp, bottom = 1.dp),
                    color = TvStyle.goldSoft,
                    fontSize = 14.sp,
                    fontFamily = TvFonts.menu,
                )
            }
        }
    }
}
