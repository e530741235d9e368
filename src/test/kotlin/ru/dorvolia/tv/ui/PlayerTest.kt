package ru.dorvolia.tv.ui

import android.app.Application
import android.view.KeyEvent
import android.view.KeyEvent.*
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import ru.dorvolia.tv.TvAppTest
import ru.dorvolia.tv.data.CinemaTrack
import ru.dorvolia.tv.data.CinemaWork
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvPlayerSettings
import ru.dorvolia.tv.data.TvReviewPolicy

/**
 * The player joined to the shell, against the portal replacement's WAV files, which ExoPlayer really plays here.
 * Robolectric's audio sink takes data as fast as it loads, so a file may race ahead: tests pause, then read.
 */
class PlayerTest : TvAppTest() {
    private fun texts() = remote.texts()
    private fun shown(text: String) = texts().any { text in it }
    private fun focused(): String? = texts().lastOrNull { it.startsWith("▸ ") }?.removePrefix("▸ ")
    /** The player's position (the first m:ss on screen); in video the file title comes just before it. */
    private fun position() = texts().first { Regex("\\d+:\\d\\d").matches(it.removePrefix("▸ ")) }
    private fun title() = texts().let { it[it.indexOf(position()) - 1] }
    /** "2 / 3" of the audio player's "СЕЙЧАС ИГРАЕТ" line. */
    private fun nowPlaying() = texts().first { "СЕЙЧАС ИГРАЕТ" in it }.substringAfterLast("·").trim()
    /** The value right of an option row's label. */
    private fun option(label: String) = texts().let { it[it.indexOfLast { t -> t.removePrefix("▸ ") == label } + 1] }

    /** Finds the work with the top bar's search and opens it (a long OK opens the material menu). */
    private fun openWork(title: String, started: Boolean = false) {
        if (!started) { remote.start(); assertTrue(remote.await("Новинки")) }
        focus("Поиск", KEYCODE_DPAD_UP); remote.key(KEYCODE_DPAD_CENTER)
        remote.type(title)
        repeat(50) { if (texts().count { it == title } < 2) remote.pass(200) }
        press(title, KEYCODE_DPAD_DOWN, next = true)
    }

    /** Moves focus with [key] until the focused text (or, with [next], one of the two after it) starts with [label]. */
    private fun focus(label: String, key: Int = KEYCODE_DPAD_RIGHT, next: Boolean = false) {
        repeat(16) {
            val texts = texts()
            val at = texts.indexOfLast { it.startsWith("▸ ") }
            if (at >= 0 && texts.drop(at).take(if (next) 3 else 1).any { it.removePrefix("▸ ").startsWith(label) }) return
            remote.key(key)
        }
        fail("no focus on $label: ${texts()}")
    }

    private fun press(label: String, key: Int = KEYCODE_DPAD_RIGHT, next: Boolean = false) { focus(label, key, next); remote.key(KEYCODE_DPAD_CENTER) }

    private val buttons = Regex("(Назад|Вперёд) на \\d+ секунд|Предыдущий файл|Воспроизвести|Пауза|Следующий файл|Части|Список файлов|Скорость .+|Настройки воспроизведения|Таймер сна")

    /** Presses a player button: ↓ takes focus from the seek bar to the buttons, ← from a side panel to the seek bar. */
    private fun button(label: String) {
        for (key in listOf(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT)) repeat(12) {
            val at = focused()
            when {
                shown("OK — перейти") -> remote.key(KEYCODE_DPAD_DOWN)
                at == null || !buttons.matches(at) -> remote.key(KEYCODE_DPAD_LEFT)
                at.startsWith(label) -> return remote.key(KEYCODE_DPAD_CENTER)
                else -> remote.key(key)
            }
        }
        fail("no button $label: ${texts()}")
    }

    /** Whether a player button shows its glyph: the middle of the button holds more than one colour. */
    private fun glyphShows(label: String): Boolean {
        val middle = app.onNodeWithContentDescription(label).fetchSemanticsNode().boundsInWindow.center
        val bitmap = remote.screen()
        return (-12..12).flatMap { x -> (-12..12).map { y -> bitmap.getPixel(middle.x.toInt() + x, middle.y.toInt() + y) } }.toSet().size > 1
    }

    @Test fun watchingResumesTheQueueWhereItStopped() {
        TvPlayerSettings(app.activity).seek(back = false, 5)
        openWork("Город у ледника")
        press("▶  Смотреть")
        // The queue panel keeps the controls up while the first file plays to its end and the next one starts.
        assertTrue(glyphShows("Список файлов"))
        button("Список файлов")
        repeat(150) { if (title() != "Серия 2") remote.play(100) }
        remote.key(KEYCODE_MEDIA_PAUSE)
        remote.key(KEYCODE_MEDIA_REWIND); remote.key(KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals("Серия 2" to "0:05", title() to position())
        // Back hides the controls, then saves, releases and leaves.
        remote.key(KEYCODE_BACK)
        assertFalse(shown("Серия 2"))
        remote.key(KEYCODE_BACK)
        assertTrue(remote.await("▶  Продолжить · 0:05"))
        press("▶  Смотреть", KEYCODE_DPAD_LEFT)
        remote.key(KEYCODE_MEDIA_PAUSE)
        // It may race on a little before the pause.
        assertEquals("Серия 2", title())
        assertTrue(position() in "0:05".."0:07")
        // The poster in the search results shows the progress, Home a row to continue.
        repeat(2) { remote.key(KEYCODE_BACK) }
        assertTrue(remote.await("▶  Продолжить"))
        remote.key(KEYCODE_BACK)
        assertTrue(remote.await("просмотрено"))
        repeat(3) { if (!shown("Продолжить просмотр")) remote.key(KEYCODE_BACK) }
        assertTrue(shown("Продолжить просмотр"))
    }

    @Test fun playsAChosenFileAndStartsOver() {
        // With the next file not starting on its own, a file that races to its end stays on screen.
        TvPlaybackProgressStore(app.activity).saveAutoplayNext(false)
        openWork("Город у ледника")
        press("Сезон 1", KEYCODE_DPAD_DOWN, next = true)
        press("Серия 2", KEYCODE_DPAD_DOWN, next = true)
        remote.key(KEYCODE_MEDIA_PAUSE)
        assertEquals("Серия 2", title())
        repeat(3) { remote.key(KEYCODE_BACK) }
        focus("Город у ледника", KEYCODE_DPAD_DOWN, next = true)
        remote.key(KEYCODE_DPAD_CENTER, long = true)
        // Starting over plays the first file, though the queue stopped at the second.
        press("Начать с начала", KEYCODE_DPAD_UP)
        remote.key(KEYCODE_MEDIA_PAUSE)
        assertEquals("Серия 1", title())
    }

    @Test fun playPauseAndSeek() {
        openWork("Люди маяка")
        press("▶  Смотреть")
        assertEquals("Пауза", focused())
        remote.key(KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals("Воспроизвести", focused())
        remote.key(KEYCODE_DPAD_CENTER)
        assertEquals("Пауза", focused())
        remote.key(KEYCODE_DPAD_CENTER)
        assertEquals("Воспроизвести", focused())
        remote.key(KEYCODE_MEDIA_REWIND)
        assertEquals("0:00", position())
        // The forward step chosen in the options: 15 → 30 → 60 → 5 s.
        press("Настройки воспроизведения")
        repeat(3) { press("Вперёд на", KEYCODE_DPAD_DOWN) }
        assertEquals("5 с", option("Вперёд на"))
        button("Вперёд на 5 секунд")
        assertEquals("0:05", position())
        remote.key(KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals("0:10", position())
        button("Назад на 10 секунд")
        assertEquals("0:00", position())
        remote.key(KEYCODE_MEDIA_FAST_FORWARD)
        // The seek bar previews a move; OK confirms it and plays on.
        remote.key(KEYCODE_DPAD_UP)
        assertTrue(shown("← / →  выбрать момент"))
        remote.key(KEYCODE_DPAD_RIGHT)
        assertTrue(shown("К 0:10 · OK — перейти"))
        assertEquals("0:05", position())
        remote.key(KEYCODE_DPAD_CENTER)
        assertFalse(shown("К 0:10"))
        assertTrue(position() >= "0:10")
    }

    @Test fun nextPreviousRepeatShuffleAndTheQueue() {
        // Settings: the next file does not start on its own.
        remote.start(); assertTrue(remote.await("Новинки"))
        remote.key(KEYCODE_DPAD_LEFT); press("Настройки", KEYCODE_DPAD_DOWN)
        remote.key(KEYCODE_DPAD_RIGHT); press("Следующий файл автоматически", KEYCODE_DPAD_DOWN)
        assertTrue(shown("Следующий файл автоматически: выкл"))
        openWork("Тихий дом у реки", started = true)
        press("▶  Слушать")
        remote.play(10_000)
        assertEquals("1 / 3", nowPlaying())
        assertTrue(shown("Воспроизвести"))
        // Chapters are loaded per file: the first has them, the second not.
        assertTrue(shown("Части"))
        remote.key(KEYCODE_MEDIA_NEXT); remote.key(KEYCODE_MEDIA_PAUSE)
        assertEquals("2 / 3", nowPlaying())
        assertFalse(shown("Части"))
        button("Следующий файл"); remote.key(KEYCODE_MEDIA_PAUSE)
        assertEquals("3 / 3", nowPlaying())
        remote.key(KEYCODE_MEDIA_NEXT)
        assertEquals("3 / 3", nowPlaying())
        // In its first 3 s a file's "previous" is the file before.
        remote.key(KEYCODE_MEDIA_REWIND)
        button("Предыдущий файл"); remote.key(KEYCODE_MEDIA_PAUSE)
        assertEquals("2 / 3", nowPlaying())
        remote.key(KEYCODE_MEDIA_REWIND)
        remote.key(KEYCODE_MEDIA_PREVIOUS); remote.key(KEYCODE_MEDIA_PAUSE)
        assertEquals("1 / 3", nowPlaying())
        // Repeat all wraps around; repeat one starts the file again at its end, even with the setting off.
        button("Настройки воспроизведения")
        press("Повтор", KEYCODE_DPAD_DOWN)
        assertEquals("все файлы", option("Повтор"))
        for (key in listOf(KEYCODE_MEDIA_PREVIOUS, KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_NEXT, KEYCODE_MEDIA_PAUSE)) remote.key(key)
        assertEquals("1 / 3", nowPlaying())
        press("Повтор")
        assertEquals("один файл", option("Повтор"))
        remote.key(KEYCODE_MEDIA_PLAY)
        remote.play(12_000)
        assertEquals("1 / 3", nowPlaying())
        // Between two rounds of the file the button shows "Воспроизвести" for a moment.
        assertTrue(remote.await("Пауза", 3_000))
        remote.key(KEYCODE_MEDIA_PAUSE)
        press("Перемешать", KEYCODE_DPAD_DOWN)
        assertEquals("вкл.", option("Перемешать"))
        // Closing the options brings back the audio player's queue; a file chosen there plays.
        button("Настройки воспроизведения")
        assertTrue(shown("СПИСОК ФАЙЛОВ · 3"))
        press("03", KEYCODE_DPAD_DOWN); remote.key(KEYCODE_MEDIA_PAUSE)
        assertEquals("3 / 3", nowPlaying())
    }

    @Test fun videoOptions() {
        openWork("Как читать летописи")
        press("▶  Смотреть")
        remote.key(KEYCODE_MEDIA_PAUSE)
        button("Скорость 1×")
        assertTrue(shown("Скорость 1.25×"))
        button("Настройки воспроизведения")
        press("Изображение", KEYCODE_DPAD_DOWN)
        assertEquals("заполнить", option("Изображение"))
        press("2×", KEYCODE_DPAD_DOWN)
        assertEquals("●", option("2×"))
        assertTrue(shown("Скорость 2×"))
        press("Низкое", KEYCODE_DPAD_DOWN)
        assertEquals("●", option("Низкое"))
        assertEquals("0:00", position())
        press("Выключены", KEYCODE_DPAD_DOWN)
        assertEquals("●", option("Выключены"))
        press("Русские · ru", KEYCODE_DPAD_DOWN)
        assertEquals("●", option("Русские · ru"))
        assertNotEquals("●", option("Выключены"))
    }

    @Test fun chaptersAndControlsThatHide() {
        openWork("Люди маяка")
        press("▶  Смотреть")
        // The chapters load (a paused file would fill its buffer and then race through it: it plays on).
        assertTrue(remote.await("Части"))
        // Video controls hide after 5 s of play; any key brings them back (the player's clock barely moves meanwhile).
        remote.pass(5_500)
        assertFalse(shown("Фильм"))
        remote.key(KEYCODE_DPAD_DOWN)
        assertTrue(shown("Фильм"))
        remote.key(KEYCODE_MEDIA_PAUSE)
        assertTrue(glyphShows("Части"))
        button("Части")
        assertTrue(shown("ЧАСТИ · 3"))
        press("0:05", KEYCODE_DPAD_DOWN)
        assertEquals("Зима" to "0:05", title() to position())
    }

    @Test fun sleepTimer() {
        // Repeat one keeps the file playing, however fast it races, so only the timer stops it.
        TvPlayerSettings(app.activity).save("repeat", "ONE")
        openWork("Тихий дом у реки")
        press("▶  Слушать")
        remote.key(KEYCODE_MEDIA_PAUSE)
        button("Таймер сна")
        assertTrue(shown("Выключен"))
        // The timer's label, read at the top of the panel opened anew.
        fun sleep(): String {
            button("Таймер сна"); button("Таймер сна")
            return texts().let { it[it.indexOfLast { t -> t.endsWith("Таймер сна") } + 1] }
        }
        /** Seconds left. */
        fun left() = sleep().substringAfter("Осталось ").split(":").let { it[0].toLong() * 60 + it[1].toLong() }
        press("15 минут", KEYCODE_DPAD_DOWN)
        assertEquals(14, left() / 60)
        press("+15 минут", KEYCODE_DPAD_UP)
        assertEquals(29, left() / 60)
        press("Выключить", KEYCODE_DPAD_DOWN)
        assertTrue(shown("Выключен"))
        focus("30", KEYCODE_DPAD_DOWN); remote.type("1")
        remote.key(KEYCODE_DPAD_DOWN)
        press("Установить", KEYCODE_DPAD_DOWN)
        // The last seconds fade out, then the player pauses and the timer ends (the jump leaves them, however long the test took).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(left().also { assertTrue(it < 60) } - 3))
        remote.key(KEYCODE_MEDIA_REWIND); remote.key(KEYCODE_MEDIA_PLAY)
        remote.play(4_000)
        assertEquals("Выключен", sleep())
        assertTrue(shown("Воспроизвести"))
        // To the end of the file: it pauses there instead of starting again.
        remote.key(KEYCODE_MEDIA_REWIND)
        press("До конца записи", KEYCODE_DPAD_DOWN)
        assertEquals("До конца записи", sleep())
        remote.key(KEYCODE_MEDIA_PLAY)
        remote.play(9_000)
        assertTrue(shown("Воспроизвести"))
        assertEquals("Выключен", sleep())
    }

    @Test fun anErrorShowsAndRetryPlays() {
        openWork("Люди маяка")
        assertTrue(remote.await("▶  Смотреть"))
        // The network refuses the portal's certificate while the file loads.
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        val distrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, distrust.trustManagers, null) }.socketFactory)
        try {
            press("▶  Смотреть")
            repeat(100) { if (!shown("Повторить")) remote.play(100) }
            assertTrue(shown("Не удалось воспроизвести файл. Попробуйте другой источник или файл."))
        } finally { HttpsURLConnection.setDefaultSSLSocketFactory(factory) }
        press("Повторить", KEYCODE_DPAD_UP)
        assertFalse(shown("Повторить"))
        repeat(50) { if (position() == "0:00") remote.play(100) }
        assertNotEquals("0:00", position())
    }

    @Test fun progressIsSyncedForASignedInOwner() {
        // The owner's progress on the portal, as another of their devices reads it.
        fun call(path: String, token: String? = null, body: String? = null) = (java.net.URL(portal.url + path).openConnection() as HttpsURLConnection).run {
            setRequestProperty("Content-Type", "application/json"); token?.let { setRequestProperty("Authorization", "Bearer $it") }
            body?.let { doOutput = true; outputStream.write(it.toByteArray()) }
            inputStream.reader().readText()
        }
        val token = org.json.JSONObject(call("/api/app/v1/auth/login", body = """{"email":"petr@example.org","password":"dorvolia-2"}""")).getString("accessToken")
        val before = call("/api/app/v1/cinema/progress", token)
        remote.start(); assertTrue(remote.await("Новинки"))
        focus("Поиск", KEYCODE_DPAD_UP); press("Войти")
        press("Почта и пароль", KEYCODE_DPAD_UP)
        remote.key(KEYCODE_DPAD_DOWN); remote.type("petr@example.org")
        remote.key(KEYCODE_DPAD_DOWN); remote.type("dorvolia-2")
        remote.key(KEYCODE_DPAD_DOWN); remote.key(KEYCODE_DPAD_CENTER)
        assertTrue(remote.await("Пётр Проверочный"))
        openWork("Люди маяка", started = true)
        press("▶  Смотреть")
        remote.key(KEYCODE_MEDIA_PAUSE); remote.key(KEYCODE_BACK); remote.key(KEYCODE_BACK)
        fun synced() = call("/api/app/v1/cinema/progress", token).let { it != before && "\"fileId\":8011" in it }
        // A change waits for the minute's round after the sign-in's.
        repeat(70) { if (!synced()) remote.skip(1_000) }
        assertTrue(synced())
    }

    @Test fun audioStateReachesTheReviewPrompt() {
        val controller = TvReviewController.forInstall(app.activity)!!
        val policy = controller.javaClass.getDeclaredField("policy").apply { isAccessible = true }.get(controller) as TvReviewPolicy
        // With enough use behind it, the prompt waits only for the audio to stop.
        fun due() = policy.due(Long.MAX_VALUE / 2, 0, System.currentTimeMillis(), true)
        // Repeat one keeps the audio from racing to the queue's end, where "play" finds nothing to play.
        TvPlayerSettings(app.activity).save("repeat", "ONE")
        openWork("Тихий дом у реки")
        press("▶  Слушать")
        assertFalse(due())
        remote.key(KEYCODE_MEDIA_PAUSE)
        assertTrue(due())
        remote.key(KEYCODE_MEDIA_PLAY)
        assertFalse(due())
        // Back hides the audio player's controls, then leaves, and the audio counts as stopped.
        remote.key(KEYCODE_BACK)
        assertFalse(shown("СЕЙЧАС ИГРАЕТ"))
        remote.key(KEYCODE_BACK)
        assertTrue(remote.await("▶  Слушать") && due())
    }
}

/** The rules the player's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun nextIndexFollowsThePlayOrderAndRepeat() {
        val shuffled = listOf(2, 0, 1)
        assertEquals(0, tvNextIndex(shuffled, 2, TvRepeatMode.OFF, ended = false))
        assertNull(tvNextIndex(shuffled, 1, TvRepeatMode.OFF, ended = true))
        assertEquals(2, tvNextIndex(shuffled, 1, TvRepeatMode.ALL, ended = true))
        // Repeat one replays only at a natural end; the next key still moves on.
        assertEquals(1, tvNextIndex(shuffled, 1, TvRepeatMode.ONE, ended = true))
        assertEquals(1, tvNextIndex(shuffled, 0, TvRepeatMode.ONE, ended = false))
        assertNull(tvNextIndex(emptyList(), 0, TvRepeatMode.ALL, ended = true))
    }

    @Test fun shortAudioStartsOverExceptInTheListedWorks() {
        val store = TvPlaybackProgressStore(context)
        val track = CinemaTrack("a", "Глава", "10:00", "https://cdn.example/a.mp3", null, null, 71)
        fun resume(workId: Long): Long {
            store.save(CinemaWork(workId, "Книга", null, null, null, emptyList(), listOf(track), emptyList(), emptyList()), track, "audio", 0, 120_000, 600_000, false)
            return store.position(workId, track, "audio")!!.resumeMs()
        }
        assertEquals(listOf(0L, 120_000L, 120_000L), listOf(70L, 71L, 4_328L).map(::resume))
    }

    @Test fun aPauseJustBeforeTheEndHolds() {
        // The file's end reaches the session after a pause (the sleep timer's): the queue does not go on until play.
        val track = CinemaTrack("a", "Глава", "10:00", "https://cdn.example/a.wav", null, null, 71)
        val work = CinemaWork(1, "Книга", null, null, null, emptyList(), listOf(track, track.copy(id = "b")), emptyList(), emptyList())
        val session = TvPlaybackSession(context, TvPlaybackRequest(work, work.audio, 0, video = false), TvPlaybackProgressStore(context))
        session.pause()
        session.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(0 to false, session.index to session.player!!.playWhenReady)
        // Play then goes on where the end would have.
        session.play()
        assertEquals(1 to true, session.index to session.player!!.playWhenReady)
        session.close()
    }

    @Test fun sleepTimerEnds() {
        val player = ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.Builder().setMediaId("f1").setUri("https://cdn.example/1.wav").build()) }
        var now = 1_000L
        val timer = PlaybackSleepTimer(player, CoroutineScope(Dispatchers.Main), { now }) {}
        player.playWhenReady = true
        assertFalse(timer.start(0) || timer.start(181))
        assertTrue(timer.start(1) && timer.extend())
        assertEquals(1_000L + 16 * 60_000L, timer.state.deadlineElapsedMs)
        // Past the deadline the timer ends and pauses instead of extending.
        now = timer.state.deadlineElapsedMs
        assertFalse(timer.extend())
        assertFalse(timer.state.active || player.playWhenReady)
        // To the end of the file: no deadline to extend; the player stops at the file's end.
        assertTrue(timer.atEnd())
        assertEquals("f1", timer.state.endOfTrackId)
        assertTrue(player.pauseAtEndOfMediaItems)
        assertFalse(timer.extend())
        // The volume fades over the last 6 s.
        assertEquals(listOf(1f, 0.5f, 0f), listOf(9_000L, 3_000L, 0L).map(::sleepTimerGain))
        player.release()
    }

    @Test fun seekStepsAndTargetsStayInBounds() {
        assertEquals(10_000L, tvSeekTargetMs(9_000, 10_000, 5_000))
        assertEquals(0L, tvSeekTargetMs(2_000, 10_000, -5_000))
        assertEquals(0L, tvSeekTargetMs(12_000, -1, Long.MIN_VALUE))
        // Only the listed steps are stored; anything else reads as the default.
        val settings = TvPlayerSettings(context)
        settings.seek(back = false, 60)
        settings.seek(back = true, 7)
        assertEquals(60 to 10, settings.forwardSeconds() to settings.backSeconds())
        context.getSharedPreferences("tv_player_settings", 0).edit().putInt("seek_forward", 45).commit()
        assertEquals(15, settings.forwardSeconds())
    }
}
