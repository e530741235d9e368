package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.tvPlaybackSpeeds

/**
 * The player's settings panel: rows that cycle the seek steps, repeat, shuffle and (for video) the
 * picture mode, then the lists of speeds, sources, audio tracks and subtitles, each marking its
 * current choice with "●". The first row takes initialFocus when the panel opens.
 */
@Composable
internal fun TvOptionsPanel(session: TvPlaybackSession, onInteract: () -> Unit, initialFocus: FocusRequester) {
    // Wait one frame so the first row is attached before it takes focus, as the sleep panel does.
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { initialFocus.requestFocus() } }
    TvFocusColumn(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        optionsHeading("НАСТРОЙКИ")
        item { TvOptionRow("Назад на", "${session.seekBack} с", { session.cycleSeek(back = true); onInteract() }, onInteract, initialFocus) }
        item { TvOptionRow("Вперёд на", "${session.seekForward} с", { session.cycleSeek(back = false); onInteract() }, onInteract) }
        item {
            val repeat = when (session.repeat) {
                TvRepeatMode.OFF -> "выкл."
                TvRepeatMode.ALL -> "все файлы"
                TvRepeatMode.ONE -> "один файл"
            }
            TvOptionRow("Повтор", repeat, { session.cycleRepeat(); onInteract() }, onInteract)
        }
        item { TvOptionRow("Перемешать", if (session.shuffled) "вкл." else "выкл.", { session.toggleShuffle(); onInteract() }, onInteract) }
        // Picture modes change only the video surface, so audio has no such row.
        if (session.request.video) {
            item { TvOptionRow("Изображение", tvDisplayLabel(session.display), { session.cycleDisplay(); onInteract() }, onInteract) }
        }

        optionsHeading("СКОРОСТЬ")
        itemsIndexed(tvPlaybackSpeeds, key = { _, v -> "speed:$v" }) { i, _ ->
            TvOptionsSpeedItem(tvPlaybackSpeeds, session, onInteract)(this, i)
        }
        if (session.sources.isNotEmpty()) {
            optionsHeading("ИСТОЧНИК")
            itemsIndexed(session.sources, key = { i, _ -> "source:$i" }) { i, _ ->
                TvOptionsSourceItem(session.sources, session, onInteract)(this, i)
            }
        }
        if (session.audioStreams.isNotEmpty()) {
            optionsHeading("ЗВУКОВАЯ ДОРОЖКА")
            itemsIndexed(session.audioStreams, key = { i, _ -> "audio:$i" }) { i, _ ->
                TvOptionsAudioItem(session.audioStreams, session, onInteract)(this, i)
            }
        }
        if (session.subtitleStreams.isNotEmpty()) {
            optionsHeading("СУБТИТРЫ")
            item {
                TvOptionRow("Выключены", if (session.subtitlesEnabled) "" else "●", { session.selectSubtitleStream(null); onInteract() }, onInteract)
            }
            itemsIndexed(session.subtitleStreams, key = { i, _ -> "subtitle:$i" }) { i, _ ->
                TvOptionsSubtitleItem(session.subtitleStreams, session, onInteract)(this, i)
            }
        }
    }
}

private fun LazyListScope.optionsHeading(title: String) = item {
    Text(
        title,
        color = TvStyle.goldSoft,
        fontSize = 11.sp,
        fontFamily = TvFonts.menu,
        modifier = Modifier.padding(start = 7.dp, top = 6.dp, bottom = 3.dp),
    )
}

/** Russian names of TvPlayerSettings.displays; the ratios read as they are. */
private fun tvDisplayLabel(display: String): String = when (display) {
    "fit" -> "вписать"
    "cover" -> "заполнить"
    "stretch" -> "растянуть"
    else -> display
}
