package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Full-width status line while a page loads; the text pulses like the library's loader. */
@Composable
internal fun LoadingRow(text: String) {
    TvLoadingPlaceholder(text, Modifier.padding(vertical = 9.dp), fontSize = 17.sp)
}
