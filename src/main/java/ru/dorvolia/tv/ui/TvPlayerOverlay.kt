/*
 * Draws the on-screen player controls that sit over a playback session, in both video and audio
 * modes. Everything shown is read from TvPlaybackSession on each recomposition. Button presses
 * call the session's own methods and then onInteract, so the caller can track user activity. Which
 * side panel is open is owned by the caller: this composable only reads panel and asks for changes
 * through onPanel. Focus is split between FocusRequesters passed in by the caller (play button,
 * seek bar) and two kept locally for the chapters button and the open side panel.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.TvMediaChapter
import ru.dorvolia.tv.data.tvPlaybackSpeeds

@Composable
internal fun TvPlayerOverlay(
    session: TvPlaybackSession,
    panel: TvPlayerPanel,
    playFocus: FocusRequester,
    seekFocus: FocusRequester,
    chapters: List<TvMediaChapter>,
    onBack: () -> Unit,
    onPanel: (TvPlayerPanel) -> Unit,
    onScrubbing: (Boolean) -> Unit,
    onInteract: () -> Unit,
) {
    val track = session.track
    val videoMode = session.request.video
    // In video mode the controls sit over the picture, so they use fixed light text and a dark
    // base instead of the theme colours used for audio.
    val controlContent = if (videoMode) Color.White else TvStyle.text
    val controlMuted = if (videoMode) Color(0xFFD1DCE8) else TvStyle.muted
    val controlBase = if (videoMode) Color(0xFF101720) else TvStyle.background
    // Attached only to the chapters button, which exists only when chapters is non-empty, so this
    // requester may have no target when it is used.
    val chapterReturnFocus = remember { FocusRequester() }
    val panelFocus = remember { FocusRequester() }
    // Holds the panel value from the previous effect run. It starts equal to panel, so the first
    // run never requests focus.
    var previousPanel by remember { mutableStateOf(panel) }
    // When the chapters panel closes, focus goes back to the chapters button.
    LaunchedEffect(panel) {
        // The comparison must happen before previousPanel is updated below, or the CHAPTERS→NONE
        // transition could never be seen. runCatching absorbs a failed request when the chapters
        // button is not in the composition.
        if (previousPanel == TvPlayerPanel.CHAPTERS && panel == TvPlayerPanel.NONE) {
            runCatching { chapterReturnFocus.requestFocus() }
        }
        previousPanel = panel
    }

    // The four-stop gradient darkens the top behind the mode label, leaves the middle clear, and
    // is almost opaque at the bottom behind the controls.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        controlBase.copy(alpha = 0.65f),
                        Color.Transparent,
                        controlBase.copy(alpha = 0.40f),
                        controlBase.copy(alpha = 0.97f),
                    ),
                ),
            ),
    ) {
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(horizontal = 48.dp, vertical = 25.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = if (videoMode) "ВИДЕО" else "АУДИО",
                color = TvStyle.gold,
                fontSize = 12.sp,
                letterSpacing = 1.5.sp,
                fontFamily = TvFonts.menu,
            )
        }

        // Audio mode has no picture, so the track titles go in the top-left block; in video mode
        // they appear above the seek bar instead.
        if (!videoMode) {
            Column(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(
                        start = 52.dp,
                        top = 40.dp,
                        end = if (panel == TvPlayerPanel.NONE) 58.dp else 344.dp,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // index is zero-based, so the first of five tracks reads "1 / 5".
                Text(
                    "СЕЙЧАС ИГРАЕТ  ·  ${session.index + 1} / ${session.request.tracks.size}",
                    color = TvStyle.goldSoft,
                    fontSize = 11.sp,
                    letterSpacing = 1.2.sp,
                    fontFamily = TvFonts.menu,
                )
                Spacer(Modifier.height(7.dp))
                // The work title is shown only when it differs from the track title after
                // trimming, ignoring case. When track is null the comparison is false, so the work
                // title still shows.
                if (!session.request.work.title.trim().equals(track?.title?.trim(), ignoreCase = true)) {
                    Text(
                        session.request.work.title,
                        color = TvStyle.muted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    track?.title ?: "Файл недоступен",
                    color = TvStyle.text,
                    fontSize = 20.sp,
                    lineHeight = 26.sp,
                    maxLines = 2,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = TvFonts.heading,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 52.dp, top = 0.dp, end = 52.dp, bottom = 32.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(27.dp),
        ) {
            Column(Modifier.weight(1f)) {
                // Video mode puts both titles here at the bottom, larger and in the mode's control
                // colours.
                if (videoMode) {
                    Text(
                        session.request.work.title,
                        color = controlMuted,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        track?.title ?: "Файл недоступен",
                        color = controlContent,
                        fontSize = 27.sp,
                        maxLines = 2,
                        fontWeight = FontWeight.Bold,
                        fontFamily = TvFonts.heading,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Shown only while the session reports an error. Retry calls session.retry before
                // onInteract.
                session.error?.let { error ->
                    Row(
                        Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Text(
                            error,
                            color = Color(0xFFFFC5BA),
                            fontSize = 14.sp,
                            modifier = Modifier.weight(1f),
                        )
                        LibraryChip(
                            "Повторить",
                            { session.retry(); onInteract() },
                        )
                    }
                }

                Spacer(Modifier.height(17.dp))
                // Arguments are positional. One callback only seeks, the other seeks and then
                // resumes playback. The chapters callback opens the panel only when there are
                // chapters, matching the chapters button below.
                TvSeekBar(
                    session.position,
                    session.duration,
                    session.canSeek,
                    chapters,
                    session::seekTo,
                    { session.seekTo(it); session.play() },
                    onScrubbing,
                    onInteract,
                    session.seekBack,
                    session.seekForward,
                    { if (chapters.isNotEmpty()) onPanel(TvPlayerPanel.CHAPTERS) },
                    seekFocus,
                )
                Row(
                    Modifier.fillMaxWidth().padding(top = 5.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(tvTimeLabel(session.position), color = controlMuted, fontSize = 12.sp)
                    // A zero or negative duration is treated as unknown and shown as a dash rather
                    // than 0:00.
                    Text(
                        if (session.duration > 0L) tvTimeLabel(session.duration) else "—",
                        color = controlMuted,
                        fontSize = 12.sp,
                    )
                }

                Spacer(Modifier.height(13.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // seekBack is in seconds and seekBy takes milliseconds. For example, a
                    // seekBack of 10 becomes seekBy(-10000).
                    TvPlayerButton("−${session.seekBack}", "Назад на ${session.seekBack} секунд", { session.seekBy(-session.seekBack * 1_000L) }, onInteract, enabled = session.canSeek)
                    // Enabled on any track after the first in play order, or on the first track once more than
                    // 3000 ms have played. At index 0 and 2.5 s it is disabled; at 5 s it is
                    // enabled.
                    TvPlayerButton("|◀", "Предыдущий файл", { session.previous() }, onInteract, enabled = session.hasPrevious || session.position > 3_000L)
                    // Play/pause is never disabled. It carries the caller's playFocus so focus can
                    // be placed on it from outside.
                    TvPlayerButton(
                        if (session.playing) "Ⅱ" else "▶",
                        if (session.playing) "Пауза" else "Воспроизвести",
                        { session.toggle() },
                        onInteract,
                        Modifier.focusRequester(playFocus),
                        selected = true,
                    )
                    // Disabled only on the last track in play order when repeat is not ALL. With five
                    // tracks unshuffled, index 4 is the last, so the button is enabled only under ALL.
                    TvPlayerButton(
                        "▶|",
                        "Следующий файл",
                        { session.next() },
                        onInteract,
                        enabled = session.hasNext,
                    )
                    TvPlayerButton("+${session.seekForward}", "Вперёд на ${session.seekForward} секунд", { session.seekBy(session.seekForward * 1_000L) }, onInteract, enabled = session.canSeek)
                    // The chapters button attaches chapterReturnFocus, the target of the
                    // focus-return effect at the top.
                    if (chapters.isNotEmpty()) {
                        TvPlayerButton(
                            "≡",
                            "Части",
                            { onPanel(TvPlayerPanel.CHAPTERS) },
                            onInteract,
                            Modifier.focusRequester(chapterReturnFocus),
                            active = panel == TvPlayerPanel.CHAPTERS,
                        )
                    }
                    // The file list button is offered only for video with more than one track.
                    if (videoMode && session.request.tracks.size > 1) {
                        TvPlayerButton("☷", "Список файлов", { onPanel(TvPlayerPanel.QUEUE) }, onInteract, active = panel == TvPlayerPanel.QUEUE)
                    }
                    TvPlayerButton(tvSpeedLabel(session.speed), "Скорость ${tvSpeedLabel(session.speed)}", {
                        val speeds = tvPlaybackSpeeds
                        // Advances to the next speed in tvPlaybackSpeeds and wraps at the end.
                        // With five speeds, index 4 goes to (4+1)%5 = 0. If the current speed is
                        // not in the list, indexOf gives -1, and the choice falls to index 0.
                        session.chooseSpeed(speeds[(speeds.indexOf(session.speed) + 1) % speeds.size])
                    }, onInteract)
                    TvPlayerButton("⚙", "Настройки воспроизведения", { onPanel(TvPlayerPanel.OPTIONS) }, onInteract, active = panel == TvPlayerPanel.OPTIONS)
                    // Unlike the other panel buttons, this one is highlighted by whether the sleep
                    // timer is running, not by which panel is open.
                    TvPlayerButton("◷", "Таймер сна", { onPanel(TvPlayerPanel.SLEEP) }, onInteract, active = session.sleep.active)
                }
            }

            // The side panel shares the bottom row with the controls column. That column takes
            // weight 1f, so it shrinks by the panel's 292dp width while the panel is open.
            if (panel != TvPlayerPanel.NONE) {
                Column(
                    Modifier
                        .width(292.dp)
                        .heightIn(max = 405.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(TvStyle.surface.copy(alpha = 0.97f))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // NONE is excluded by the check above, so else handles OPTIONS. The queue,
                    // sleep and options panels share panelFocus; the chapters panel does not
                    // receive it.
                    when (panel) {
                        TvPlayerPanel.QUEUE -> TvQueuePanel(session, onInteract, panelFocus)
                        // After a chapter is picked, the chosen position is sought, the
                        // interaction is recorded, and CHAPTERS is passed back through onPanel.
                        TvPlayerPanel.CHAPTERS -> TvChaptersPanel(chapters, session.position) { position ->
                            session.seekTo(position)
                            onInteract()
                            onPanel(TvPlayerPanel.CHAPTERS)
                        }
                        TvPlayerPanel.SLEEP -> TvSleepTimerPanel(session, panelFocus)
                        else -> TvOptionsPanel(session, onInteract, panelFocus)
                    }
                }
            }
        }
    }
}
