/*
 * Drives the TV app's Compose shell end to end under Robolectric, through the `remote` key events
 * and the `app` semantics tree that TvAppTest provides, against the `portal` whose url the data
 * clients and poster downloads use. The helpers read state back from the tree: focused joins the
 * texts of the focused node, shelf finds the tv-rail- tag of the nodes that contain the focus,
 * shown matches on-screen texts, and pixel renders the decor view into a bitmap. Most tests begin
 * with remote.start, then alternate key presses with assertions on focus, texts and started
 * intents; some mount a single composable with setContent instead.
 */
package ru.dorvolia.tv.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.tv.TvAppTest
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.CinemaApi
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaProgress
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvContentRepository
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSection

class ShellTest : TvAppTest() {
    /**
     * Sends the codes in the given order, one key event each, so DOWN then CENTER first moves and
     * then confirms.
     */
    private fun keys(vararg codes: Int) = codes.forEach { remote.key(it) }
    /**
     * Passing false lets the lookup return an empty list instead of failing when no root exists,
     * so null means that nothing has focus; the last matching node is taken.
     */
    private fun focusedNode(): SemanticsNode? = app.onAllNodes(isFocused()).fetchSemanticsNodes(false).lastOrNull()
    /** The texts of the focused element (of the top window). */
    private fun focused(): String = focusedNode()?.config?.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }
    /** The id of the home shelf that holds the focus. */
    private fun shelf(): String? = app.onAllNodes(hasAnyDescendant(isFocused())).fetchSemanticsNodes(false)
        .firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.TestTag)?.takeIf { tag -> tag.startsWith("tv-rail-") } }?.removePrefix("tv-rail-")
    /**
     * The "▸ " prefix is stripped before comparing, so a label matches with or without it; the
     * comparison is on the whole text, not a substring.
     */
    private fun shown(text: String) = remote.texts().any { it.removePrefix("▸ ") == text }
    /** Moves focus to the element that shows [text], as the D-pad would, and presses OK. */
    private fun press(text: String) {
        // RequestFocus replaces the D-pad walk, so the press works wherever the element sits;
        // exactly one clickable node may carry that text, because onNode fails on several matches.
        app.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.RequestFocus)
        remote.key(KEYCODE_DPAD_CENTER)
    }
    /**
     * Recreating the activity keeps what the app stored on the device, so the tests that call this
     * check persistence; remote.start then runs again as for a fresh launch.
     */
    private fun restart() { app.activityRule.scenario.recreate(); remote.start() }
    private fun pixel(x: Int, y: Int): Int {
        val view = app.activity.window.decorView
        // Draws the whole decor view into a new ARGB_8888 bitmap of the view's size and reads one
        // pixel, so x and y must lie inside the view or getPixel throws.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(x, y)
    }
    /**
     * Red, green and blue must sum below 40: black (0+0+0) is dark, a grey of 20 per channel (60)
     * is not; alpha is ignored.
     */
    private fun dark(color: Int) = Color.red(color) + Color.green(color) + Color.blue(color) < 40

    @Test fun splashThenHome() {
        remote.pass(300)
        // remote.start has not run yet, so the top-left corner still shows the dark splash; once
        // the home shelves appear, the same pixel must no longer be dark.
        assertTrue(dark(pixel(8, 8)))
        remote.start()
        assertTrue(remote.await("Новинки"))
        assertFalse(dark(pixel(8, 8)))
    }

    @Test fun railSwitchesSectionsAndKeepsFocus() {
        remote.start()
        remote.key(KEYCODE_DPAD_LEFT)
        assertEquals("Главная", focused())
        app.onNodeWithTag("tv-menu-expanded").assertExists()
        val marks = mapOf(TvSection.FUND to "Нужна ваша помощь", TvSection.SETTINGS to "Цветовая тема")
        // Walks the side menu downward from its second entry, skipping SEARCH and ACCOUNT, so the
        // loop relies on TvSection.entries listing the remaining sections in menu order; each DOWN
        // and CENTER opens the next one.
        TvSection.entries.drop(1).filter { it != TvSection.SEARCH && it != TvSection.ACCOUNT }.forEach { section ->
            keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
            remote.pass(1_500)
            assertEquals(section.title, focused())
            // The first text on screen is the top bar: the section's own title where
            // hasTitleInTopBar is set, otherwise the search entry.
            assertEquals(if (section.hasTitleInTopBar) section.title else "Поиск", remote.texts().first())
            // Only FUND and SETTINGS have a marker text to wait for; the other sections skip the
            // await.
            marks[section]?.let { assertTrue(remote.await(it)) }
            if (section == TvSection.MADE) {
                // RIGHT leaves the menu for the section content, which collapses the menu, and
                // LEFT must return the focus to the same menu entry.
                remote.key(KEYCODE_DPAD_RIGHT)
                assertTrue(focused().contains("Анна Северова"))
                app.onNodeWithTag("tv-menu-collapsed").assertExists()
                remote.key(KEYCODE_DPAD_LEFT)
                assertEquals(section.title, focused())
            }
        }
    }

    @Test fun topBarOpensSearchAndAccount() {
        remote.start()
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP)
        assertEquals("Поиск", focused())
        remote.key(KEYCODE_DPAD_CENTER)
        assertTrue(remote.await("Найти произведение…"))
        assertEquals("Поиск", remote.texts().first())
        // Back from a screen opened from the top bar returns the focus to the entry that opened
        // it; this is checked here for search and below for sign-in.
        remote.key(KEYCODE_BACK)
        assertEquals("Поиск", focused())
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertTrue(remote.await("Войти в Предание"))
        remote.key(KEYCODE_BACK)
        assertEquals("Войти", focused())
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT)
        assertEquals("Главная", focused())
    }

    @Test fun backPopsScreensThenLeavesFromHome() {
        remote.start()
        val activity = app.activity
        remote.key(KEYCODE_DPAD_DOWN)
        // The card's text is kept so the test can check that Back from its page returns the focus
        // to that same card.
        val card = focused()
        remote.key(KEYCODE_DPAD_CENTER)
        assertTrue(remote.await("▶"))
        remote.key(KEYCODE_BACK)
        assertEquals(card, focused())
        // LEFT reaches the menu and DOWN with CENTER opens the next section; once it settles,
        // RIGHT enters its content, and Back from there must land on that section's menu entry.
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        remote.pass(1_000)
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_BACK)
        assertEquals("С чего начать", focused())
        // Back from a section's menu entry moves to the home entry and brings the home shelves
        // back.
        remote.key(KEYCODE_BACK)
        assertEquals("Главная", focused())
        assertTrue(remote.await("Новинки"))
        // A D-pad move clears the pending exit: Back goes to the menu first again.
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_BACK)
        assertEquals("Главная", focused())
        // The first Back on the home entry only arms the exit; the activity finishes on the second
        // Back in a row.
        assertFalse(activity.isFinishing)
        remote.key(KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test fun homeShowsItsShelvesAndOpensAWholeShelf() {
        remote.start()
        assertTrue(remote.texts().any { it.startsWith("За это время мы помогли") })
        remote.key(KEYCODE_DPAD_DOWN)
        // Steps RIGHT along the first shelf until its trailing "Все" tile holds the focus, with at
        // most 20 steps, so a longer shelf would make the CENTER below open something else.
        repeat(20) { if (!focused().startsWith("Все")) remote.key(KEYCODE_DPAD_RIGHT) }
        remote.key(KEYCODE_DPAD_CENTER)
        remote.pass(1_000)
        // The opened shelf shows its title but not the home summary line that was checked at the
        // start.
        assertTrue(shown("Новинки") && remote.texts().none { it.startsWith("За это время") })
        remote.key(KEYCODE_BACK)
        // Back must restore the focus to the same tile; its label has two spaces before the arrow.
        assertEquals("Все  →", focused())
        // The home rails of the portal, then the editorial sections, the blog and the fund, one below the other.
        val shelves = mutableListOf(shelf())
        // Collects thirteen ids, one before any move and one after each of twelve DOWN presses, so
        // the expected list holds exactly 6 portal rails and 7 sections; the portal rails keep a
        // second rail- prefix after tv-rail- is removed.
        repeat(12) { remote.key(KEYCODE_DPAD_DOWN); shelves += shelf() }
        assertEquals(listOf("new", "popular", "recommended", "audiobooks", "lectures", "music").map { "rail-$it" } +
            listOf("music", "lectures", "made", "popular", "start", "blog", "fund"), shelves)
        assertTrue(shown("Помочь фонду"))
    }

    @Test fun aFailedShelfShowsItsErrorAndRetries() {
        // The connection factory reads `down` on every request the fund client makes, so flipping
        // it later reroutes the next request without rebuilding the client.
        var down = true
        val client = AppApiClient(portal.url)
        // The fund answers from an address where nothing listens until the network is back.
        val fund = FundApi(AppApiClient(portal.url) { url -> (if (down) URL("https://127.0.0.1:9/") else url).openConnection() as HttpURLConnection })
        val store = TvPlaybackProgressStore(app.activity)
        app.runOnUiThread {
            app.activity.setContent {
                // The home screen is mounted alone, with a fresh TvHomeState and no-op callbacks;
                // only the fund client is rerouted, so every other shelf loads normally.
                TvHomeScreen(CinemaApi(client), CinemaLibraryRepository(client), TvContentRepository(client), fund, store, TvHomeState(), {}, {}, {}, {})
            }
        }
        assertTrue(remote.await("Новинки"))
        remote.pass(1_000)
        // Walks down at most 14 shelves until the retry button of the failed shelf holds the
        // focus.
        repeat(14) { if (focused() != "Повторить") remote.key(KEYCODE_DPAD_DOWN) }
        assertEquals("Повторить", focused())
        // The failed shelf keeps its title but lacks the content that a working fund request
        // shows.
        assertTrue(shown("Фонд") && !shown("Помочь фонду"))
        down = false
        // With the network back, the retry must reload the shelf and remove its retry button.
        press("Повторить")
        assertTrue(remote.await("Помочь фонду"))
        assertFalse(shown("Повторить"))
    }

    @Test fun longPressOpensTheMaterialMenu() {
        remote.start()
        remote.key(KEYCODE_DPAD_DOWN)
        // A long OK press on the focused card opens the material menu, which has three actions.
        remote.key(KEYCODE_DPAD_CENTER, long = true)
        assertTrue(shown("Начать с начала") && shown("В избранное") && shown("Посмотреть позже"))
        press("В избранное")
        assertTrue(remote.await("Избранное"))
        // A second long press on the card must now offer removal from favourites, because the card
        // was just added.
        remote.key(KEYCODE_DPAD_CENTER, long = true)
        assertTrue(shown("Убрать из избранного"))
        press("Посмотреть позже")
        // The new shelf sits right above the one that holds the card.
        remote.key(KEYCODE_DPAD_UP)
        assertTrue(remote.await("Позже"))
        remote.key(KEYCODE_DPAD_DOWN)
        remote.key(KEYCODE_DPAD_CENTER, long = true)
        // Starting over opens the player, which the test recognises by its seek-back label.
        press("Начать с начала")
        assertTrue(remote.await("Назад на 10 секунд"))
    }

    @Test fun postersLoadWithPlaceholderAndProgressBadges() {
        remote.start()
        remote.key(KEYCODE_DPAD_DOWN)
        remote.pass(1_000)
        val card = focusedNode()!!
        // The card's test tag is "tv-" plus the key under which the portal serves its poster PNG.
        val key = card.config[SemanticsProperties.TestTag].removePrefix("tv-")
        val bounds = card.boundsInWindow
        // Samples half the card width below the card's top; for example, a card 200 px wide with
        // its top at 100 is sampled at y 200.
        val poster = pixel(bounds.center.x.toInt(), (bounds.top + bounds.width * 0.5f).toInt())
        val served = URL("${portal.url}/files/poster/$key.png").openStream().use(BitmapFactory::decodeStream)
        // The on-screen pixel must equal the served file's pixel at mid-width, one third of the
        // way down.
        assertEquals(served.getPixel(served.width / 2, served.height / 3), poster)
        app.runOnUiThread {
            app.activity.setContent {
                Row {
                    // Neither card has a poster, so both draw the placeholder letter that the
                    // check below counts twice.
                    PosterCard(CinemaCard(1, "Без обложки", null, null, true, false, CinemaProgress(30, 120, false, "video")), {})
                    PosterCard(CinemaCard(2, "Дослушано", null, null, false, true, CinemaProgress(5, 5, true, "audio")), {})
                }
            }
        }
        remote.pass(300)
        assertEquals(2, remote.texts().count { it == "П" })
        // 30 of 120 gives 25% for the unfinished video, while the finished audio card shows a
        // completion label instead of a percentage.
        assertTrue(shown("25% · просмотрено") && shown("Прослушано"))
    }

    @Test fun siteBannerStaysDismissed() {
        remote.start()
        val notice = "Новые лекции каждую неделю — загляните в раздел «Лекции»."
        assertTrue(remote.await(notice))
        remote.key(KEYCODE_DPAD_UP)
        assertEquals("Закрыть", focused())
        remote.key(KEYCODE_DPAD_CENTER)
        assertFalse(shown(notice))
        // After recreation the banner must stay hidden, so its dismissal has to be stored rather
        // than held only in composition state.
        restart()
        assertTrue(remote.await("Новинки"))
        // The extra second gives a late-loading banner time to appear before the check.
        remote.pass(1_000)
        assertFalse(shown(notice))
    }

    @Test fun startRestoresTheAccountAndSyncs() {
        remote.start()
        // Signs in directly through the account manager, without the UI, so the restart has to
        // restore the session from what was stored.
        runBlocking { TvAccountManager(app.activity, AppApiClient(portal.url), TvPlaybackProgressStore(app.activity)).login("anna@example.org", "dorvolia-1") }
        restart()
        assertTrue(remote.await("Моё"))
        // The account's state arrives by the sync loop: positions to continue and the favourites.
        assertTrue(remote.await("Продолжить просмотр"))
        val seen = remote.texts().toMutableSet()
        // Three DOWN moves bring further shelves into view; the texts are gathered across all of
        // them because they are not all on screen at once.
        repeat(3) { remote.key(KEYCODE_DPAD_DOWN); seen += remote.texts().map { it.removePrefix("▸ ") } }
        assertTrue(seen.containsAll(listOf("40% · просмотрено", "Продолжить слушать", "37% · прослушано", "Избранное")))
    }

    @Test fun updateIsDownloadedVerifiedAndInstalled() {
        // remote.start is not called; after 3.5 s the update offer must be showing.
        remote.pass(3_500)
        assertTrue(remote.await("Загрузить и установить"))
        press("Загрузить и установить")
        assertTrue(remote.await("APK проверен"))
        // Installing from unknown sources is not allowed yet, so the only started intent opens
        // that settings page.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, remote.startedIntents().single().action)
        // Granting the permission through the Robolectric shadow lets the next press go on to the
        // installer.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        press("Установить")
        val install = remote.startedIntents().single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install intent carries the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun reviewPromptRunsThroughPlayReview() {
        remote.start()
        val review = TvReviewController.forInstall(app.activity)!!
        // forInstall must return the same instance for the same activity, which is checked by
        // identity.
        assertSame(review, TvReviewController.forInstall(app.activity))
        // Half an hour of use makes the prompt due; the host then asks Play review and records its answer.
        repeat(360) { review.tick(5_000, System.currentTimeMillis(), false) }
        remote.pass(3_000)
        // After the host has shown the prompt, a zero-length tick must return false, so the prompt
        // is not raised again.
        assertFalse(review.tick(0, System.currentTimeMillis(), true))
    }

    @Test fun settingsAreKeptAcrossRestarts() {
        remote.start()
        press("Настройки")
        // RIGHT moves from the menu entry into the settings content before the presses.
        remote.key(KEYCODE_DPAD_RIGHT)
        // Each option is pressed and given 300 ms to be stored; the two toggles are pressed while
        // they read on, so after the restart they must read off.
        listOf("Светлый шалфей", "Lora", "24", "1.5×", "Следующий файл автоматически: вкл", "Субтитры по умолчанию: вкл").forEach { press(it); remote.pass(300) }
        restart()
        // Theme and reading settings are read from the singletons, which the restart must reload
        // from storage; here "Lora" is font index 2 and the size is 24.
        assertEquals(TvTheme.FOREST, TvStyle.theme)
        assertEquals(2 to 24, TvReadingSettings.fontIndex to TvReadingSettings.size)
        press("Настройки")
        remote.key(KEYCODE_DPAD_RIGHT)
        assertTrue(remote.await("Следующий файл автоматически: выкл"))
        assertTrue(shown("Субтитры по умолчанию: выкл"))
        // The chosen speed must carry the check mark on the same node.
        app.onNode(hasText("1.5×") and hasText("✓")).assertExists()
    }
}
