/*
 * Shows a card with a title and a body text, and lets the D-pad scroll the text. The card's height
 * is capped, and the body takes its size, line height and font from TvReadingSettings. The key
 * handler and verticalScroll share one ScrollState. An up or down press computes a clamped target
 * and animates to it on a coroutine scope tied to the composition. Focus state drives both the
 * focus treatment and a hint line that shows only while the card is focused.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch

@Composable
fun TvReadingPanel(title: String, body: String, modifier: Modifier = Modifier) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Distance scrolled per D-pad press
    val step = with(LocalDensity.current) { 220.dp.roundToPx() }
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier
            .fillMaxWidth()
            .heightIn(max = 370.dp)
            .tvFocusTreatment(focused, TvFocusKind.CARD)
            .background(TvStyle.surface.copy(alpha = 0.46f), shape)
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent {
                // Only key-down events are handled, and returning false for key-up and other
                // events leaves them for other handlers.
                if (it.type != KeyEventType.KeyDown) return@onKeyEvent false

                val target = when (it.key) {
                    // The target is clamped to maxValue, so with value 900, step 220 and max 1000
                    // the target becomes 1000 rather than 1120.
                    Key.DirectionDown -> (scroll.value + step).coerceAtMost(scroll.maxValue)
                    Key.DirectionUp -> (scroll.value - step).coerceAtLeast(0)
                    else -> return@onKeyEvent false
                }

                // At either edge the target equals the current value, so the press is left
                // unconsumed and D-pad focus can move on to neighbouring items instead.
                if (target == scroll.value) return@onKeyEvent false

                // animateScrollTo suspends, so it is launched in the remembered scope rather than
                // run inside the synchronous key callback.
                scope.launch { scroll.animateScrollTo(target) }
                true
            }
            .focusable()
            .verticalScroll(scroll)
            .padding(24.dp),
    ) {
        Text(
            title,
            color = TvStyle.goldSoft,
            fontSize = 12.sp,
            letterSpacing = 1.3.sp,
            fontFamily = TvFonts.menu,
        )

        if (focused) {
            Text(
                "↑ / ↓  Листать текст",
                color = TvStyle.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        Text(
            body,
            color = TvStyle.text,
            fontSize = TvReadingSettings.size.sp,
            lineHeight = (TvReadingSettings.size * 1.65f).sp,
            fontFamily = TvReadingSettings.font,
            fontWeight = FontWeight.Normal,
            modifier = Modifier.padding(top = 14.dp),
        )
    }
}
