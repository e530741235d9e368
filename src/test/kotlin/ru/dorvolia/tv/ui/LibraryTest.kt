package ru.dorvolia.tv.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithContentDescription
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dorvolia.tv.TvAppTest
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvCollections
import ru.dorvolia.tv.data.TvPlaybackProgressStore

/** The library, catalog, search, work page and saved lists, driven by the remote through MainActivity. */
class LibraryTest : TvAppTest() {
    private val rail = listOf("Главная", "С чего начать", "Популярное", "Видео", "Аудио", "Лекции", "Аудиокниги", "Музыка", "Статьи", "Каталог")
    private val up = KEYCODE_DPAD_UP
    private val down = KEYCODE_DPAD_DOWN
    private val left = KEYCODE_DPAD_LEFT
    private val right = KEYCODE_DPAD_RIGHT

    /** The texts of the focused element and of what it holds (a poster: kind, title, subtitle). */
    private fun focused(): String {
        fun texts(node: SemanticsNode): List<String> = listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() + node.children.flatMap(::texts)
        val node = app.onAllNodes(isFocused(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).lastOrNull()
        return node?.let(::texts)?.filter { it.isNotBlank() }?.joinToString(" ").orEmpty()
    }

    private fun ok() = remote.key(KEYCODE_DPAD_CENTER)
    private fun shows(vararg texts: String) = remote.texts().map { it.removePrefix("▸ ") }.containsAll(texts.toList())
    private fun lacks(text: String) = remote.texts().none { text in it }

    /** Presses [key] until the focused element holds [text] (or is exactly it). */
    private fun moveTo(text: String, key: Int, exactly: Boolean = false) {
        repeat(16) { if (if (exactly) focused() == text else text in focused()) return; remote.key(key) }
        error("no focus on $text: ${focused()} in ${remote.texts()}")
    }

    private fun awaitFocus(text: String) {
        repeat(100) { if (text in focused()) return; remote.pass(100) }
        error("no focus on $text: ${focused()} in ${remote.texts()}")
    }

    /** Up to the top bar, then along it to [item]. */
    private fun topBar(item: String) {
        repeat(8) { if (focused() !in listOf("Поиск", "Войти", "Моё")) remote.key(up) }
        moveTo(item, if (item == "Поиск") left else right, exactly = true)
    }

    /** Opens a section of the rail and goes to its first card [first]. */
    private fun section(title: String, first: String) {
        repeat(6) { if (focused() !in rail) remote.key(if (it == 3) down else left) }
        moveTo(title, if (rail.indexOf(title) > rail.indexOf(focused())) down else up)
        ok()
        // Focus stays on the menu unless the list takes it first; Down from the top bar goes to the start.
        assertTrue(remote.await(first))
        remote.pass(500)
        if (focused() in rail) remote.key(right)
        topBar("Поиск")
        remote.key(down)
        awaitFocus(first)
    }

    /** From the first card up to the chips, picks [chip]; the new first card [first] takes focus. */
    private fun sort(chip: String, first: String) {
        remote.key(up); moveTo(chip, right); ok()
        awaitFocus(first)
    }

    /** Waits for the player, which replaces the shell (no top bar), to show [title]. */
    private fun awaitPlayer(title: String) {
        repeat(100) { if (lacks("Поиск") && !lacks(title)) return; remote.pass(100) }
        error("no player with $title: ${remote.texts()}")
    }

    private fun back(until: String) {
        repeat(4) { if (!lacks(until)) return; remote.key(KEYCODE_BACK); remote.pass(500) }
        assertTrue(remote.await(until))
    }

    private fun start() {
        remote.start()
        assertTrue(remote.await("Новинки"))
    }

    /** A photo or poster of [color] shows at (x, y) once loaded. */
    private fun showsColour(x: Int, y: Int, color: String): Boolean {
        val want = Color.parseColor(color)
        val view = app.activity.window.decorView
        repeat(20) {
            val got = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(x, y)
            if (listOf(Color::red, Color::green, Color::blue).all { c -> Math.abs(c(got) - c(want)) <= 30 }) return true
            remote.pass(250)
        }
        return false
    }

    private fun http(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject {
        val c = URL(portal.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it"); c.setRequestProperty("X-Dorvolia-Sync-Features", "saved-state-v1") }
        body?.let { c.doOutput = true; c.outputStream.use { o -> o.write(it.toString().toByteArray()) } }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test fun editorialSectionsListTheirWorksWithSorts() {
        start()
        section("С чего начать", "Физика для гуманитариев")
        assertTrue(shows("Сказки северного ветра", "Колокола", "Люди маяка"))
        section("Популярное", "Люди маяка")
        assertTrue("За месяц" in remote.texts().let { it[it.indexOf("✓") + 1] })
        sort("За всё время", "Как читать летописи")
        section("Лекции", "Физика для гуманитариев")
        sort("Популярное", "Как читать летописи")
        section("Аудиокниги", "Сказки северного ветра")
        sort("Популярное", "Тихий дом у реки")
        section("Музыка", "Песни дороги")
        sort("Популярное", "Вечерние песнопения")
        assertTrue(lacks("Тихий дом у реки"))
    }

    @Test fun videoAndAudioCataloguesWithSorts() {
        start()
        section("Видео", "Физика для гуманитариев")
        assertTrue(lacks("Тихий дом у реки"))
        sort("Популярное", "Как читать летописи")
        section("Аудио", "Сказки северного ветра")
        assertTrue(lacks("Люди маяка"))
        sort("Популярное", "Как читать летописи")
    }

    @Test fun categoryTreeOpensACategoryWithSubRubricsSortAndMaterial() {
        start()
        section("Каталог", "С чего начать")
        assertTrue(shows("Новичкам", "Литература", "Классика", "Современная проза", "Наука", "История", "Физика", "Астрономия"))
        moveTo("Литература", right); ok()
        awaitFocus("Сказки северного ветра")
        assertTrue(shows("Проза и поэзия", "Подрубрики", "Классика", "Современная проза", "Аудиокниги · 3", "Город у ледника"))
        remote.key(left); moveTo("По популярности", up); ok()
        awaitFocus("Тихий дом у реки")
        remote.key(left); moveTo("Аудиокниги · 3", down); ok()
        awaitFocus("Тихий дом у реки")
        assertTrue(shows("•  По популярности", "•  Аудиокниги · 3") && lacks("Город у ледника"))
        remote.key(left); moveTo("Классика", up); ok()
        awaitFocus("Сказки северного ветра")
        assertTrue(shows("Тихий дом у реки") && lacks("Письма из Архангельска"))
    }

    @Test fun searchListsWorksByKindAndAuthors() {
        start()
        topBar("Поиск"); ok()
        awaitFocus("Найти произведение…")
        // Under two letters nothing is asked: no works, no empty-result note, no error.
        remote.type("Л")
        remote.pass(1000)
        assertTrue(lacks("Как читать летописи") && lacks("Ничего не найдено") && lacks("Повторить"))
        remote.type("Лазарев")
        assertTrue(remote.await("Как читать летописи") && shows("Авторы", "Пётр Лазарев", "Звёзды над степью", "Физика для гуманитариев"))
        // The field hands the D-pad's arrows on to focus: the kind chips lie right of it, and the
        // results take focus once they load.
        fun kind(chip: String) { moveTo("Лазарев", up, exactly = true); moveTo(chip, right); ok(); remote.pass(1000) }
        kind("Аудио")
        assertTrue(remote.await("Звёзды над степью") && lacks("Физика для гуманитариев"))
        kind("Авторы")
        assertTrue(lacks("Как читать летописи"))
        moveTo("Пётр Лазарев", down); ok()
        // The author page: photo, description, works.
        assertTrue(remote.await("Историк, лектор") && shows("Физика для гуманитариев") && showsColour(300, 350, "#2f6f8f"))
    }

    @Test fun workPageShowsDetailsLinksAndPlays() {
        start()
        // Under Robolectric the player's clock stands still: the place a viewer stopped at is stored as the player would.
        val work = CinemaLibraryRepository(AppApiClient(portal.url)).work(201)
        TvPlaybackProgressStore(app.activity).save(work, work.video[0], "video", 0, 4_000, 10_000, false)
        section("Лекции", "Физика для гуманитариев")
        moveTo("Как читать летописи", right); ok()
        awaitFocus("▶  Смотреть")
        assertTrue(shows("Пётр Лазарев", "С чего начать", "История", "▶  Слушать", "Вводная лекция о древнерусских источниках."))
        moveTo("▶  Продолжить · 0:04", right); ok()
        awaitPlayer("0:04")
        back("▶  Смотреть")
        moveTo("▶  Смотреть", left); ok()
        awaitPlayer("Лекция целиком")
        back("▶  Смотреть")
        moveTo("Лекция (звук)", down); ok()
        awaitPlayer("Лекция (звук)")
        back("▶  Смотреть")
        moveTo("ВИДЕО", down); moveTo("Звёзды над степью", left); ok()
        awaitFocus("▶  Смотреть")
        // Files grouped by section fold under their header until opened.
        moveTo("▸ Лекция 2 видео", down)
        assertTrue(lacks("Часть 1"))
        ok()
        assertTrue(remote.await("Часть 1"))
        moveTo("Астрономия", up); ok()
        awaitFocus("Звёзды над степью")
        assertTrue(shows("Астрономия"))
        remote.key(KEYCODE_BACK)
        awaitFocus("Астрономия")
        moveTo("Пётр Лазарев", up); ok()
        assertTrue(remote.await("Историк, лектор") && showsColour(300, 350, "#2f6f8f"))
        remote.key(KEYCODE_BACK)
        awaitFocus("Пётр Лазарев")
    }

    @Test fun voteShowsTheNewAverage() {
        start()
        section("Видео", "Физика для гуманитариев")
        ok()
        awaitFocus("▶  Смотреть")
        // The replacement's average and count, as the row under the title writes them.
        fun rating() = http("/api/works/203/rating").let { it.getDouble("avg") to it.getInt("votes_count") }
        fun label(r: Pair<Double, Int>) = String.format(java.util.Locale.ROOT, "%.1f · %d", r.first, r.second)
        val before = rating()
        assertTrue(remote.await(label(before)))
        runCatching { moveTo("☆", up, exactly = true) }.getOrElse { moveTo("★", down, exactly = true) }
        ok()
        var after = before
        repeat(50) { if (after == before) { remote.pass(100); after = rating() } }
        assertEquals(before.second + 1, after.second)
        assertTrue(remote.await(label(after)))
        // The stars show the vote just given: the new sum of votes less the old one.
        val vote = Math.round(after.first * after.second - before.first * before.second).toInt()
        assertEquals(vote, remote.texts().count { it.removePrefix("▸ ") == "★" })
    }

    @Test fun watchLaterIsKeptPerAccountAndSynced() {
        start()
        topBar("Войти"); ok()
        awaitFocus("Войти по QR"); ok()
        assertTrue(remote.await("Код для сверки"))
        val code = remote.texts().first { "Код для сверки" in it }.substringAfter(": ").trim()
        http("/tv/activate?code=$code&user=petr@example.org")
        assertTrue(remote.await("Выйти", 15_000))
        val token = http("/api/app/v1/auth/login", "POST", JSONObject().put("email", "petr@example.org").put("password", "dorvolia-2")).getString("accessToken")
        fun later() = JSONArray(http("/profile/api/localstorage", token = token).getJSONObject("data").optString("media_watch_later", "[]"))
        try {
            section("Видео", "Физика для гуманитариев")
            ok(); awaitFocus("▶  Смотреть")
            moveTo("Позже", right); ok()
            app.onNodeWithContentDescription("Позже").assertIsSelected()
            // Other tests may have left works of their own in the account's list.
            fun laterIds() = later().let { list -> (0 until list.length()).map { list.getJSONObject(it).getInt("id") } }
            // The change wakes the minute's wait; "Синхронизировать" cuts it to the urgent round's 10 s.
            topBar("Моё"); ok()
            assertTrue(remote.await("Выйти"))
            moveTo("Синхронизировать", up); ok()
            repeat(12) { if (203 !in laterIds()) remote.skip(1_000) }
            assertTrue(203 in laterIds())
            moveTo("Выйти", right); ok()
            assertTrue(remote.await("Войти по QR"))
            back("Новинки")
            section("Видео", "Физика для гуманитариев")
            ok(); awaitFocus("▶  Смотреть")
            app.onNodeWithContentDescription("Позже").assertIsNotSelected()
        } finally {
            val removals = JSONObject().put("media_watch_later", JSONObject().put("203", java.time.Instant.now().toString()))
            http("/profile/api/localstorage", "PUT", JSONObject().put("data", JSONObject().put("media_watch_later", "[]")).put("removals", removals), token)
        }
    }

    @Test fun savedGridOpensEveryKindAndRemoves() {
        start()
        // Items another device saved, as the sync leaves them in the guest's store.
        fun item(vararg pairs: Pair<String, Any>) = JSONArray().put(JSONObject(mapOf(*pairs))).toString()
        TvCollections(app.activity).merge("guest", JSONObject().put("data", JSONObject()
            .put("media_author_favorites", item("id" to "2", "title" to "Пётр Лазарев", "thumbUrl" to "${portal.url}/files/poster/author-2.png", "addedAt" to "1000"))
            .put("dorvolia_favorites", item("key" to "5012", "workId" to 101, "title" to "Тихий дом у реки", "kind" to "audio", "addedAt" to "2000"))
            .put("dorvolia_campaign_favorites", item("id" to "9001", "title" to "Лечение для Миши", "addedAt" to "3000"))
            .put("dorvolia_article_favorites", item("id" to "1001", "title" to "Как слушать аудиокниги на телевизоре", "url" to "https://site.example/article/kak-slushat-audioknigi", "addedAt" to "4000"))))
        // A favourite added here makes Home read the saved items again.
        remote.key(down); awaitFocus("Физика для гуманитариев"); ok()
        awaitFocus("▶  Смотреть")
        moveTo("Избранное", right); ok()
        back("Новинки")
        val mission = "Мы — благотворительный"
        if (focused() in rail) { remote.key(right); moveTo(mission, down) } else moveTo(mission, up)
        moveTo("Физика для гуманитариев", down)
        moveTo("Все  →", right); ok()
        awaitFocus("Физика для гуманитариев")
        // Each kind opens its own way; Back returns to the grid ([grid] is a text only it shows).
        fun open(title: String, shows: String, grid: String, key: Int = right) {
            moveTo(title, key); ok()
            assertTrue(remote.await(shows))
            back(grid)
            awaitFocus(title)
        }
        open("Как слушать аудиокниги", "Редакция", "Лечение для Миши")
        open("Лечение для Миши", "Помочь", "Пётр Лазарев")
        open("Тихий дом у реки", "Глава 2. Река", "Пётр Лазарев")
        moveTo("Пётр Лазарев", right); ok()
        assertTrue(remote.await("Историк, лектор") && showsColour(300, 350, "#2f6f8f"))
        back("Лечение для Миши")
        open("Физика для гуманитариев", "▶  Смотреть", "Лечение для Миши", left)
        // A long OK removes the entry; focus passes to the next one, which stays closed.
        remote.key(KEYCODE_DPAD_CENTER, long = true)
        remote.pass(500)
        assertTrue(lacks("Физика для гуманитариев") && shows("Пётр Лазарев", "Лечение для Миши", "Тихий дом у реки"))
        awaitFocus("Как слушать аудиокниги")
    }

    @Test fun fundAppealInAListOpensItsCampaign() {
        start()
        section("Видео", "Физика для гуманитариев")
        remote.key(up)
        moveTo("НУЖНА ВАША ПОМОЩЬ", right)
        val campaign = remote.texts().let { it[it.indexOfFirst { text -> "НУЖНА ВАША ПОМОЩЬ" in text } + 1] }
        ok()
        assertTrue(remote.await("Помочь") && shows(campaign) && lacks("Физика для гуманитариев"))
    }
}
