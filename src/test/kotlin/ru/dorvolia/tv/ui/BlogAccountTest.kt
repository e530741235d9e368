package ru.dorvolia.tv.ui

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dorvolia.tv.TvAppTest
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.TvContentRepository
import ru.dorvolia.tv.data.TvPlaybackProgressStore

/** The steps a user takes with the remote in the blog and account tests. */
abstract class BlogAccountSteps : TvAppTest() {
    protected fun focused() = remote.texts().lastOrNull { it.startsWith("▸ ") }?.removePrefix("▸ ")

    /** Presses [keys] in turn until the focused element's text holds [text]. */
    protected fun moveTo(text: String, vararg keys: Int) {
        repeat(24) { step -> if (focused()?.contains(text) == true) return; remote.key(keys[step % keys.size]) }
        error("no focus on $text: ${remote.texts()}")
    }

    protected fun press(text: String, vararg keys: Int) {
        moveTo(text, *keys)
        remote.key(KEYCODE_DPAD_CENTER)
    }

    protected fun start() {
        remote.start()
        assertTrue(remote.await("Новинки"))
    }

    private val menu = setOf("Главная", "С чего начать", "Популярное", "Видео", "Аудио", "Лекции", "Аудиокниги", "Музыка", "Статьи", "Каталог", "Фонд", "Настройки")

    /** Back to the menu, then opens a section of it ([way] up or down) and moves into its content. */
    protected fun section(title: String, way: Int = KEYCODE_DPAD_DOWN) {
        repeat(3) { if (focused() !in menu) remote.key(KEYCODE_BACK) }
        press(title, way)
        remote.pass(1000)
        remote.key(KEYCODE_DPAD_RIGHT)
        remote.pass(500)
    }

    /** Opens an article from the blog list and waits until its text has taken focus. */
    protected fun openArticle(title: String) {
        press(title, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN)
        assertTrue(remote.await("▸ Текст статьи"))
        remote.pass(500)
    }

    /** Reads the first article a page down and leaves it; returns its card's progress label. */
    protected fun readSome(): String {
        section("Статьи")
        openArticle("Как слушать аудиокниги на телевизоре")
        remote.key(KEYCODE_DPAD_DOWN)
        remote.pass(1500)
        remote.key(KEYCODE_BACK)
        remote.pass(500)
        return focused().orEmpty().also { assertTrue(it, Regex("Прочитано \\d{1,2}%").matches(it)) }
    }

    /** The top bar's account entry: "Войти" for a guest, "Моё" once signed in. */
    protected fun openAccount(label: String = "Войти") {
        moveTo("Поиск", KEYCODE_DPAD_UP)
        press(label, KEYCODE_DPAD_RIGHT)
        if (label == "Войти") assertTrue(remote.await("▸ Войти по QR")) else remote.pass(1000)
    }

    /** Fills the e-mail and password fields and signs in with the remote alone: type, Down, OK. */
    protected fun passwordSignIn(email: String, password: String) {
        // The fields open below their chip; after a try, focus stays on the button below them.
        if (remote.texts().none { it == "Почта (логин)" }) { press("Почта и пароль", KEYCODE_DPAD_UP, KEYCODE_DPAD_LEFT); remote.key(KEYCODE_DPAD_DOWN) }
        else repeat(2) { remote.key(KEYCODE_DPAD_UP) }
        remote.type(email)
        remote.key(KEYCODE_DPAD_DOWN); remote.type(password)
        remote.key(KEYCODE_DPAD_DOWN); remote.key(KEYCODE_DPAD_CENTER)
    }
}

/** The blog list, reading an article, its saved place and its media. */
class BlogAccountTest : BlogAccountSteps() {
    /** The article's own texts on screen, from its caption to the app's emblem. */
    private fun page() = remote.texts().dropWhile { "ЛИСТАТЬ" !in it }.takeWhile { !it.startsWith("Эмблема") }

    @Test fun blogListsTheArticles() {
        start()
        section("Статьи")
        val texts = remote.texts().joinToString("\n")
        assertTrue(texts, "Как слушать аудиокниги на телевизоре" in texts && "Как мы записывали лекцию о летописях" in texts)
        // The second row comes into view as the D-pad moves down the grid.
        moveTo("Хор на гастролях", KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN)
    }

    @Test fun blogPagesFollowNextOffsetToTheEnd() {
        val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
        // One article a page, so the replacement's four articles come in four pages.
        val client = AppApiClient(portal.url) { url ->
            asked += url.query
            URL(url.toString().replace("limit=24", "limit=1")).openConnection() as HttpURLConnection
        }
        app.activity.setContent {
            TvBlogScreen(TvContentRepository(client), TvPlaybackProgressStore(app.activity), TvBlogState(), open = {})
        }
        assertTrue(remote.await("Хор на гастролях"))
        remote.pass(1000)
        assertEquals(listOf(0, 1, 2, 3), asked.map { it.substringAfter("offset=").substringBefore('&').toInt() })
    }

    @Test fun articleReadsWithTheDpadInTheReadingFontOfSettings() {
        start()
        section("Настройки")
        // Focus starts on the chosen reading font; the next row holds the sizes.
        press("Lora", KEYCODE_DPAD_RIGHT)
        remote.key(KEYCODE_DPAD_DOWN)
        press("24", KEYCODE_DPAD_RIGHT)
        section("Статьи", KEYCODE_DPAD_UP)
        openArticle("Как слушать аудиокниги на телевизоре")
        val paragraph = "Выберите раздел «Аудиокниги» и включите первую главу."
        assertTrue(paragraph !in page())
        remote.key(KEYCODE_DPAD_DOWN)
        remote.pass(1000)
        assertTrue(paragraph in page())
        val layout = mutableListOf<TextLayoutResult>()
        app.onNodeWithText(paragraph).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertEquals(24.sp, layout[0].layoutInput.style.fontSize)
        assertEquals(TvFonts.lora, layout[0].layoutInput.style.fontFamily)
    }

    @Test fun leftArticleOpensAtItsPlaceFromItsCardAndFromHome() {
        start()
        val read = readSome()
        remote.key(KEYCODE_DPAD_CENTER)
        assertTrue(remote.await("▸ Текст статьи"))
        remote.pass(1000)
        val place = page()
        assertTrue(place.contains("Начните с коротких записей") && !place.contains("Как слушать аудиокниги на телевизоре"))
        remote.key(KEYCODE_BACK)
        section("Главная", KEYCODE_DPAD_UP)
        moveTo(read, KEYCODE_DPAD_DOWN)
        assertTrue(remote.texts().contains("Продолжить чтение"))
        remote.key(KEYCODE_DPAD_CENTER)
        assertTrue(remote.await("▸ Текст статьи"))
        remote.pass(1000)
        assertEquals(place, page())
        // Read to the end, the article counts as read in full and leaves the shelf.
        repeat(3) { remote.key(KEYCODE_DPAD_DOWN); remote.pass(700) }
        remote.key(KEYCODE_BACK)
        remote.pass(1000)
        assertTrue(remote.texts().none { it == "Продолжить чтение" || it.startsWith("Прочитано") })
    }

    @Test fun articleVideoBlockOpensThePlayer() {
        start()
        section("Статьи")
        openArticle("Как мы записывали лекцию о летописях")
        remote.key(KEYCODE_DPAD_DOWN)
        remote.pass(1000)
        // OK steps from the text into its controls: the block's play chip.
        remote.key(KEYCODE_DPAD_CENTER)
        assertEquals("▶  Смотреть", focused())
        remote.key(KEYCODE_DPAD_CENTER)
        assertTrue(remote.await("Настройки воспроизведения"))
        assertTrue(remote.texts().containsAll(listOf("ВИДЕО", "Как мы записывали лекцию о летописях")))
    }
}
