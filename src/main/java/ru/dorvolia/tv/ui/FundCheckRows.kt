/*
 * Draws a TV-focusable checkbox row for an optional fund contribution. FundSupportRow only
 * supplies fixed title and description text to FundCheckRow. FundCheckRow keeps no checked state
 * of its own: the caller passes checked and must flip it in onToggle. Focus is tracked inside the
 * row and drives both the row's focus styling and the checkbox border colour.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Галочка: согласие отдать 10% на работу фонда. */
@Composable
fun FundSupportRow(checked: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) =
    FundCheckRow(
        title = "+10% на работу фонда «Предание»",
        description = "Добавить к пожертвованию? Это необязательно.",
        checked = checked,
        onToggle = onToggle,
        modifier = modifier,
    )

/** Строка-галочка фонда: чекбокс + заголовок + краткое пояснение. */
@Composable
fun FundCheckRow(
    title: String,
    description: String,
    checked: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier,
) {
    // Focus is local UI state kept across recompositions by remember. onFocusChanged sets it, and
    // both tvFocusTreatment and the checkbox border read it.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(9.dp)
    // Padding comes last in the chain, so the 8dp inset lies inside the area that gets the
    // background, focus handling and click handling.
    Row(
        modifier = modifier.fillMaxWidth()
            .tvFocusTreatment(focused, TvFocusKind.CARD)
            .background(Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused }
            .tvClickable(onClick = onToggle)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox is a 23dp square. Checked gives an accent fill and accent border. Unchecked
        // but focused gives a transparent fill with an accent border, and unchecked and unfocused
        // gives a muted border.
        Box(
            modifier = Modifier.size(23.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(if (checked) fundAccent else Color.Transparent)
                .border(
                    2.dp,
                    if (checked || focused) fundAccent else fundMuted,
                    RoundedCornerShape(5.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The tick is drawn only when checked, so an unchecked box stays empty.
            if (checked) Text("✓", color = fundInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        // The title sits above the description, and the description is smaller and muted.
        Column {
            Text(title, color = fundWhite, fontSize = 15.sp)
            Text(description, color = fundMuted, fontSize = 11.sp)
        }
    }
}
