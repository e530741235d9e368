/*
 * Renders the TV settings screen as one vertically scrolling column of chips for colour theme,
 * reading font and text size, default playback speed, autoplay and subtitles, followed by
 * remote-control help. Playback values are read from the store once into local state. A click
 * updates that state first, so the selected chip changes at once, and then writes the value on an
 * IO coroutine. Theme changes go through TvStyle.select and reading changes through
 * TvReadingSettings.save. Initial focus is the first theme chip, with the column scrolled back to
 * the top.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.tvPlaybackSpeeds

@Composable
fun TvSettingsScreen(store: TvPlaybackProgressStore) {
    // The remember blocks have no keys, so the store is read only when the screen enters
    // composition. Changes made elsewhere while it stays shown are not picked up.
    val scope = rememberCoroutineScope(); val initialFocus = remember { FocusRequester() }; var speed by remember { mutableStateOf(store.speed()) }; var autoplay by remember { mutableStateOf(store.autoplayNext()) }; var subtitles by remember { mutableStateOf(store.subtitles()) }
    val context = LocalContext.current
    // A local copy of the current theme, used only to mark which theme chip is selected.
    var theme by remember { mutableStateOf(TvStyle.theme) }
    val scrollState = rememberScrollState()
    // RegisterTvScreen gets a check that the column is at its top and an action that scrolls to 0
    // and requests focus on the first theme chip.
    RegisterTvScreen({ scrollState.value == 0 }) { tvInitialFocus(initialFocus) { scrollState.scrollTo(0) } }
    // Keyed on Unit, so the same focus-and-scroll step runs once on the first composition.
    LaunchedEffect(Unit) { tvInitialFocus(initialFocus) { scrollState.scrollTo(0) } }
    // verticalScroll comes before padding, so the 32dp padding scrolls with the content rather
    // than staying fixed around it.
    Column(Modifier.fillMaxSize().tvSceneBackground().verticalScroll(scrollState).padding(32.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
        Text("Настройки", color = TvStyle.text, fontSize = 32.sp, fontFamily = TvFonts.heading); Text("ВНЕШНИЙ ВИД", color = TvStyle.goldSoft, fontSize = 11.sp, fontFamily = TvFonts.menu, letterSpacing = 1.5.sp); Text("Цветовая тема", color = TvStyle.text, fontSize = 19.sp)
        // chunked(3) lays themes out three per row, so seven themes give rows of 3, 3 and 1. Only
        // the first theme chip gets the FocusRequester that the focus calls above target.
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) { TvStyle.themes.chunked(3).forEach { rowThemes -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { rowThemes.forEach { item -> LibraryChip(item.title, { theme = item; TvStyle.select(context, item) }, Modifier.weight(1f).then(if (item == TvStyle.themes.first()) Modifier.focusRequester(initialFocus) else Modifier), theme == item) } } } }
        Text("ВОСПРОИЗВЕДЕНИЕ", color = TvStyle.goldSoft, fontSize = 11.sp, fontFamily = TvFonts.menu, letterSpacing = 1.5.sp); Text("Текст материалов", color = TvStyle.text, fontSize = 19.sp)
        // The list index is saved as the font value and compared with fontIndex, so reordering the
        // names changes which stored font each chip means.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("Merriweather", "Nunito", "Lora").forEachIndexed { i, name -> LibraryChip(name, { TvReadingSettings.save(context, font = i) }, selected = TvReadingSettings.fontIndex == i) } }
        // Sizes are saved as the raw numbers shown, so choosing 17 stores 17.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(14, 17, 20, 24).forEach { value -> LibraryChip(value.toString(), { TvReadingSettings.save(context, textSize = value) }, selected = TvReadingSettings.size == value) } }
        // The chosen speed is shown as selected at once, before the IO write finishes.
        Text("Скорость по умолчанию", color = TvStyle.text, fontSize = 19.sp); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { tvPlaybackSpeeds.forEach { item -> LibraryChip(tvSpeedLabel(item), { speed = item; scope.launch(Dispatchers.IO) { store.saveSpeed(item) } }, selected = speed == item) } }
        // The value saved is the one just flipped, so a chip showing "выкл" stores true.
        LibraryChip("Следующий файл автоматически: ${if (autoplay) "вкл" else "выкл"}", { autoplay = !autoplay; scope.launch(Dispatchers.IO) { store.saveAutoplayNext(autoplay) } })
        LibraryChip("Субтитры по умолчанию: ${if (subtitles) "вкл" else "выкл"}", { subtitles = !subtitles; scope.launch(Dispatchers.IO) { store.saveSubtitles(subtitles) } })
        Text("ПУЛЬТ", color = TvStyle.goldSoft, fontSize = 11.sp, fontFamily = TvFonts.menu, letterSpacing = 1.5.sp, modifier = Modifier.padding(top = 8.dp)); Text("Стрелки — навигация · OK — выбрать · Назад — вернуться\nВ плеере ← / → листают кнопки; на шкале — выбирают момент. Назад скрывает управление, ещё раз — выход.", color = TvStyle.muted, fontSize = 16.sp, lineHeight = 25.sp)
        // Focusable, so Down from the last chip scrolls the remote help and this line into view.
        Text("Предание TV · 1.0.0", color = TvStyle.muted, fontSize = 13.sp, modifier = Modifier.focusable())
    }
}
