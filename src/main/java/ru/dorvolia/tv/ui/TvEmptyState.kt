package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** What an empty list says instead of its cards: a title and a hint how to fill it. Not focusable. */
@Composable
internal fun TvEmptyState(title: String, hint: String) {
    Column(Modifier.padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = TvStyle.text, fontSize = 22.sp, fontFamily = TvFonts.heading)
        Text(hint, color = TvStyle.muted, fontSize = 15.sp, fontFamily = TvFonts.body)
    }
}
