package ru.dorvolia.tv.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

@Composable fun TvSleepTimerPanel(session: TvPlaybackSession, initialFocus: FocusRequester) {
    val custom = remember { mutableStateOf("30") }
    // Wait one frame so the focus target is attached before requesting focus.
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { initialFocus.requestFocus() } }
    // Ticks each second so "Осталось" counts down while the panel is open.
    val now by produceState(SystemClock.elapsedRealtime(), session.sleep) {
        while (true) { value = SystemClock.elapsedRealtime(); delay(1_000L) }
    }
    TvFocusColumn(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // End-of-track is checked before the countdown, so its label wins when both hold.
        item { Text(if (session.sleep.endOfTrackId != null) "До конца записи" else if (session.sleep.active) "Осталось ${tvTimeLabel(session.sleep.remainingMs(now))}" else "Выключен", color = TvStyle.text, fontSize = 15.sp) }
        if (session.sleep.active) {
            // Only a countdown has a deadline to move; in end-of-track mode there is no "+15 минут".
            val countdown = session.sleep.deadlineElapsedMs > 0L
            if (countdown) item { TvButton("+15 минут", session::extendSleep, Modifier.focusRequester(initialFocus)) }
            item { TvButton("Выключить", session::cancelSleep, if (countdown) Modifier else Modifier.focusRequester(initialFocus)) }
        }
        // Only while no timer runs does the 15-minute button take the requester; otherwise "+15
        // минут" (or "Выключить" at end of track) holds it, so exactly one item owns it.
        items(listOf(15, 30, 45, 60, 90, 120, 180)) { minutes -> TvButton("$minutes минут", { session.setSleep(minutes) }, if (!session.sleep.active && minutes == 15) Modifier.focusRequester(initialFocus) else Modifier) }
        item { TvButton("До конца записи", session::sleepAtEnd) }
        // A rejected edit is dropped whole, so pasted text with any non-digit keeps the old value;
        // empty is allowed.
        item { BasicTextField(custom.value, { if (it.length <= 3 && it.all(Char::isDigit)) custom.value = it }, Modifier.fillMaxWidth().padding(12.dp), textStyle = TextStyle(TvStyle.text, fontSize = 20.sp), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)) }
        // Empty text, 0 or anything over 180 does nothing; the field allows up to 999, so this is
        // the only bound.
        item { TvButton("Установить (1–180 мин)", { custom.value.toIntOrNull()?.takeIf { it in 1..PlaybackSleepTimer.MAX_MINUTES }?.let(session::setSleep) }) }
    }
}
