package ru.dorvolia.tv.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.WindowManagerGlobal
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.tv.TvAppTest
import ru.dorvolia.tv.TvBrowserActivity
import ru.dorvolia.tv.webView
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.FundApi

class FundTest : TvAppTest() {
    /** A campaign saved on this TV, there before the home screen reads its shelves. */
    @get:Rule(order = -2) val saved = object : ExternalResource() {
        override fun before() {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("tv_collections_guest", Context.MODE_PRIVATE).edit().putString("items",
                """{"dorvolia_campaign_favorites":{"9002":{"id":"9002","title":"Слуховой аппарат для Ани","addedAt":"1746000000000"}}}""").commit()
        }
    }

    /** The screen's texts, with the group separators of ru-RU sums as plain spaces. */
    private fun screen() = remote.texts().joinToString("\n").replace('\u00a0', ' ').replace('\u202f', ' ')
    /** Waits up to 10 s for [done]. */
    private fun until(what: String, done: () -> Boolean) = assertTrue("$what:\n${screen()}", (1..50).any { done() || run { remote.pass(200); false } })
    private fun see(text: String) = until("$text not on screen") { text in screen() }
    private fun keys(vararg codes: Int) = codes.forEach { remote.key(it); remote.pass(300) }
    /** The focused text of the top window (a dialog's, over the screen it covers). */
    private fun focused() = remote.texts().lastOrNull { it.startsWith("▸ ") }.orEmpty()

    private fun openFund() {
        remote.start()
        // A section picked in the menu opens beside it; Right goes into it.
        keys(KEYCODE_DPAD_LEFT, *IntArray(10) { KEYCODE_DPAD_DOWN }, KEYCODE_DPAD_CENTER)
        see("Лечение для Миши")
        keys(KEYCODE_DPAD_RIGHT)
        focusOn("СРОЧНО")
    }

    private fun focusOn(text: String) = until("$text not focused") { focused().startsWith("▸ $text") }

    private fun openMisha() {
        openFund()
        keys(KEYCODE_DPAD_CENTER)
        see("Передано")
        focusOn("Помочь")
    }

    private fun openAmount() {
        openMisha()
        keys(KEYCODE_DPAD_CENTER)
        see("К оплате: 1 000 ₽")
    }

    /** Types into the focused field of the top window (the screen below keeps its own focused node). */
    private fun type(text: String) { app.onNode(isFocused() and hasSetTextAction()).performTextReplacement(text); remote.settle() }

    private fun qrOnScreen(): String {
        val window = WindowManagerGlobal.getInstance().windowViews.last { it.isShown }
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test fun fundListShowsActiveCampaignsAndRecentDonations() {
        openFund()
        val list = screen()
        listOf("СРОЧНО", "Лечение для Миши", "Слуховой аппарат для Ани", "Коляска для Ивана Петровича", "Операция для Веры", "60 500 ₽", "89 500 ₽")
            .forEach { assertTrue(it, it in list) }
        // Closed campaigns and the foundation's own projects are not listed.
        assertFalse("Школьная форма" in list || "Ремонт приюта" in list)
        // Down from the last row brings the donation ticker in; the next press goes into it.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        see("Недавние пожертвования")
        keys(KEYCODE_DPAD_DOWN)
        assertTrue(focused(), focused().endsWith("₽"))
        assertTrue("Семья Ивановых" in screen() && "Анонимно" in screen())
    }

    @Test fun listPagesAndRetriesAfterAFailedLoad() {
        // Pages of two, and the first request for a page fails as a lost connection would.
        var failed = false
        val api = FundApi(AppApiClient(portal.url) { url ->
            if (!failed && "/fund/campaigns?" in url.toString()) { failed = true; throw IOException("offline") }
            URL(url.toString().replace("limit=20", "limit=2")).openConnection() as HttpURLConnection
        })
        app.runOnUiThread { app.activity.setContent { FundScreen(api, null) {} } }
        see("Нет связи с сервером")
        app.onNodeWithText("Повторить").performClick()
        // The second page is fetched once the first page's last cards are in view.
        see("Операция для Веры")
        assertTrue("Лечение для Миши" in screen() && "Повторить" !in screen())
    }

    @Test fun campaignShowsStoryMoneyRegionAndProgram() {
        openMisha()
        val detail = screen()
        listOf("ИСТОРИЯ ПОМОЩИ", "Мише 7 лет", "Вологда · Реабилитация", "Собрано\n60 500 ₽", "Нужно\n150 000 ₽", "Осталось\n89 500 ₽",
            "Передано 20 000 ₽", "Миша перенёс сложную операцию").forEach { assertTrue(it, it in detail) }
    }

    @Test fun photosOpenFullScreenAndDocumentsOpenByLink() {
        openMisha()
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        see("1 / 3")
        keys(KEYCODE_DPAD_RIGHT)
        see("2 / 3")
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT)
        see("3 / 3")
        keys(KEYCODE_BACK)
        assertFalse(" / 3" in screen())
        remote.startedIntents()
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        val document = "${portal.url}/files/docs/9001-0.html"
        assertEquals(listOf(Intent.ACTION_VIEW to document), remote.startedIntents().map { it.action to it.dataString })
        // A TV without a browser gets the app's own one.
        shadowOf(app.activity.application).checkActivities(true)
        keys(KEYCODE_DPAD_CENTER)
        val browser = remote.startedIntents().single()
        assertEquals(TvBrowserActivity::class.java.name to document, browser.component?.className to browser.getStringExtra("url"))
        val page = Robolectric.buildActivity(TvBrowserActivity::class.java, browser).setup().get()
        assertEquals(document, shadowOf(webView(page.window.decorView)).lastLoadedUrl)
    }

    @Test fun amountFromQuickOrTypedSumWithSupportAndMinimum() {
        openAmount()
        assertEquals("▸ Получить QR", focused())
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        see("К оплате: 1 100 ₽")
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        see("К оплате: 3 300 ₽")
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP)
        type("250")
        see("К оплате: 275 ₽")
        type("5")
        see("Выберите сумму пожертвования")
        // The remote's D-pad leaves the text field.
        repeat(8) { if (focused() != "▸ Получить QR") keys(KEYCODE_DPAD_DOWN) }
        keys(KEYCODE_DPAD_CENTER)
        see("Укажите сумму от 10 ₽ до 1 000 000 ₽")
    }

    @Test fun consentDialogThenQrOfThePaymentLink() {
        openAmount()
        keys(KEYCODE_DPAD_CENTER)
        see("Согласие с условиями")
        assertEquals("▸ Согласен, продолжить", focused())
        keys(KEYCODE_DPAD_CENTER)
        see("Лечение для Миши · 1 000 ₽")
        see("QR для оплаты через СБП")
        assertTrue(qrOnScreen().matches(Regex("""https://qr\.nspk\.ru/AS[0-9A-Z]{30}\?type=02&sum=100000&cur=RUB""")))
        keys(KEYCODE_BACK)
        see("Передано")
    }

    @Test fun offerOpensInTheAppAndTheAgreementRowSkipsTheDialog() {
        openAmount()
        keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        see("Оферта")
        assertEquals("https://charity.example/fond/offer", shadowOf(webView(app.activity.window.decorView)).lastLoadedUrl)
        keys(KEYCODE_BACK)
        see("К оплате: 1 000 ₽")
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        see("Помощь через СБП")
        assertFalse("Согласие с условиями" in screen())
    }

    @Test fun campaignOpensFromSavedHomeAndAnAppeal() {
        remote.start()
        // Down the home page until the focused card names the text.
        fun downTo(text: String) = assertTrue("$text:\n${screen()}", (1..30).any {
            remote.texts().dropWhile { !it.startsWith("▸ ") }.take(3).any { text in it } || run { keys(KEYCODE_DPAD_DOWN); false }
        })
        downTo("Слуховой аппарат для Ани")
        keys(KEYCODE_DPAD_CENTER)
        see("Ане 12 лет")
        keys(KEYCODE_BACK)
        downTo("ФОНД ПРЕДАНИЕ")
        keys(KEYCODE_DPAD_CENTER)
        see("Мише 7 лет")
        // The video list's appeal card, right of its sort chips, opens the campaign it names.
        keys(KEYCODE_BACK, KEYCODE_DPAD_LEFT, *IntArray(3) { KEYCODE_DPAD_DOWN }, KEYCODE_DPAD_CENTER)
        see("НУЖНА ВАША ПОМОЩЬ")
        assertTrue(screen(), (1..5).any { focused() == "▸ НУЖНА ВАША ПОМОЩЬ" || run { keys(KEYCODE_DPAD_RIGHT); false } })
        val appeal = remote.texts().dropWhile { !it.startsWith("▸ ") }[1]
        keys(KEYCODE_DPAD_CENTER)
        see("ИСТОРИЯ ПОМОЩИ")
        assertTrue(appeal in screen())
    }

    @Test fun inAppBrowserOpensOnlyHttpsPagesWithoutCredentials() {
        fun open(url: String?): Activity =
            Robolectric.buildActivity(TvBrowserActivity::class.java, Intent().apply { url?.let { putExtra("url", it) } }).setup().get()
        listOf(null, "http://charity.example/fond/offer", "https://user:secret@charity.example/fond/offer", "https:///fond/offer", "https://bad host/")
            .forEach { assertTrue("$it", open(it).isFinishing) }
        val page = open("https://charity.example/fond/offer")
        assertFalse(page.isFinishing)
        assertEquals("https://charity.example/fond/offer", shadowOf(webView(page.window.decorView)).lastLoadedUrl)
    }
}
