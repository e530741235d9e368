package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Full-width still status line: nothing to show, or why a load failed. */
@Composable
internal fun EmptyRow(text: String) {
    Text(text, modifier = Modifier.padding(vertical = 9.dp), color = TvStyle.muted, fontSize = 17.sp)
}
