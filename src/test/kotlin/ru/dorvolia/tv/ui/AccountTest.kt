package ru.dorvolia.tv.ui

import android.content.Intent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.activity.compose.setContent
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvStateSync

/** Signing in four ways, the signed-in page, signing out, and guest data at the first sign-in. */
class AccountTest : BlogAccountSteps() {
    /** The replacement as another device of the same user sees it: its synced state. */
    private fun server(email: String, password: String): AppApiClient = AppApiClient(portal.url).let {
        it.authorized(it.postRaw("/api/app/v1/auth/login", JSONObject().put("email", email).put("password", password)).getString("accessToken"))
    }

    @Test fun qrCodeSignsInOnceApprovedOnThePhone() {
        start()
        openAccount()
        press("Войти по QR")
        assertTrue(remote.await("Код для сверки: "))
        assertTrue(remote.texts().contains("QR для входа в аккаунт"))
        val code = remote.texts().first { it.startsWith("Код для сверки: ") }.substringAfter(": ")
        // The phone opens the activation link.
        AppApiClient(portal.url).getRaw("/tv/activate?code=$code&user=anna@example.org")
        assertTrue(remote.await("Анна Тестовая"))
        assertTrue(remote.texts().containsAll(listOf("Моё", "Синхронизировать")))
    }

    @Test fun passwordSignInShowsWhatWentWrongThenSignsIn() {
        start()
        openAccount()
        passwordSignIn("", "")
        assertTrue(remote.await("Введите почту и пароль"))
        passwordSignIn("anna@example.org", "dorvolia-2")
        assertTrue(remote.await("Неверный e-mail или пароль"))
        // Only the e-mail is trimmed.
        passwordSignIn(" anna@example.org ", "dorvolia-1 ")
        assertTrue(remote.await("Неверный e-mail или пароль"))
        passwordSignIn(" anna@example.org ", "dorvolia-1")
        assertTrue(remote.await("Анна Тестовая"))
    }

    @Test fun yandexOpensTheBrowserAndRegistrationShowsItsQr() {
        start()
        openAccount()
        remote.startedIntents()
        moveTo("Почта и пароль", KEYCODE_DPAD_UP)
        press("Войти через Яндекс", KEYCODE_DPAD_RIGHT)
        assertTrue(remote.await("Код для сверки: "))
        val browser = remote.startedIntents().single()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString, browser.dataString!!.startsWith("https://cinema.example/auth/oauth/yandex?next=%2Ftv%2Factivate%3Fcode%3D"))
        press("Регистрация", KEYCODE_DPAD_LEFT)
        assertTrue(remote.await("Регистрация на сайте"))
        press("Закрыть", KEYCODE_DPAD_DOWN)
        remote.pass(500)
        assertTrue(remote.texts().none { it == "Регистрация на сайте" })
    }

    @Test fun accountPageSyncsNowOpensDeletionAndSignsOut() {
        start()
        openAccount()
        passwordSignIn("anna@example.org", "dorvolia-1")
        // The favourites come from the account on the replacement.
        assertTrue(remote.await("Люди маяка"))
        // The round that pulled them ends a moment later, when the status leaves "Синхронизация…".
        assertTrue(remote.await("Анна Тестовая · Позиции и коллекции синхронизируются с аккаунтом"))
        val texts = remote.texts()
        assertTrue(texts.containsAll(listOf("Анна Тестовая · Позиции и коллекции синхронизируются с аккаунтом", "Избранное", "Позже")))
        assertEquals(texts.toString(), 2, texts.count { it.endsWith("Все  →") })
        // The sign-in's own request was served by that round; the next one comes a minute after it.
        remote.skip(60_000)
        assertTrue(remote.await("Анна Тестовая · Позиции и коллекции синхронизируются с аккаунтом"))
        // Another device puts a work in Later; "Синхронизировать" brings it within the urgent round (10 s), not the minute's.
        val other = server("anna@example.org", "dorvolia-1")
        val later = JSONArray(other.syncSnapshot(null).first!!.getJSONObject("data").optString("media_watch_later", "[]"))
            .put(JSONObject().put("id", 402).put("title", "Город у ледника").put("kind", "video").put("addedAt", System.currentTimeMillis().toString()))
        other.pushSync(JSONObject().put("data", JSONObject().put("media_watch_later", later.toString())))
        press("Синхронизировать", KEYCODE_DPAD_UP)
        remote.skip(10_000)
        assertTrue(remote.await("Город у ледника"))
        remote.startedIntents()
        press("Удаление аккаунта и данных", KEYCODE_DPAD_DOWN)
        assertTrue(remote.startedIntents().single().dataString!!.endsWith("/profile/delete-account"))
        press("Выйти", KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT)
        assertTrue(remote.await("Войти по QR"))
        assertTrue(remote.texts().none { it == "Люди маяка" || it == "Моё" })
    }

    @Test fun guestReadingMovesIntoTheAccountAtTheFirstSignIn() {
        start()
        val read = readSome()
        openAccount()
        passwordSignIn("petr@example.org", "dorvolia-2")
        assertTrue(remote.await("Пётр Проверочный"))
        // The sync sends the guest's place in the article up to the account.
        val key = "article_position:https://site.example/article/kak-slushat-audioknigi"
        val other = server("petr@example.org", "dorvolia-2")
        fun sent() = JSONObject(other.syncSnapshot(null).first!!.getJSONObject("data").optString("dorvolia_saved_items", "{}")).has(key)
        repeat(20) { if (!sent()) remote.pass(500) }
        assertTrue(sent())
        section("Статьи")
        assertEquals(read, focused())
        // Signed out, the app is back on the guest's store, which the move emptied.
        openAccount("Моё")
        press("Выйти", KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT)
        assertTrue(remote.await("Войти по QR"))
        section("Статьи")
        assertTrue(remote.texts().none { it.startsWith("Прочитано") })
    }

    @Test fun pairingPollsAtTheServersIntervalAndEndsWhenTheCodeExpires() {
        val polls = CopyOnWriteArrayList<Long>()
        val life = intArrayOf(600)
        val answers = ArrayDeque(listOf("pending", "pending", "expired"))
        // A server whose codes live [life] seconds and are polled every 4 s; the third poll finds the first code expired.
        val client = AppApiClient("https://tv-portal.example") { url ->
            val data = if (url.path.endsWith("/sessions")) JSONObject().put("deviceCode", "d".repeat(20)).put("userCode", "TEST-CODE")
                .put("activationUrl", "https://cinema.example/tv/activate?code=TEST-CODE").put("expiresIn", life[0]).put("pollInterval", 4)
            else JSONObject().put("status", synchronized(answers) { polls += app.mainClock.currentTime; answers.removeFirstOrNull() ?: "pending" })
            answer(url, JSONObject().put("data", data).toString())
        }
        val store = TvPlaybackProgressStore(app.activity)
        val account = TvAccountManager(app.activity, client, store)
        app.activity.setContent { TvAccountScreen(account, TvStateSync(account, store, client), store, openSaved = {}) }
        remote.pass(500)
        press("Войти по QR")
        assertTrue(remote.await("Код для сверки: TEST-CODE"))
        assertTrue(remote.await("Срок QR истёк. Получите новый код.", 20_000))
        assertEquals(3, polls.size)
        assertTrue(polls.toString(), polls.zipWithNext { a, b -> b - a }.all { it in 4_000..4_500 })
        assertTrue(remote.texts().none { it.startsWith("Код для сверки") })
        // A code that dies before its next poll ends after that one poll, though the server still says "pending".
        life[0] = 1
        polls.clear()
        press("Войти по QR")
        assertTrue(remote.await("Код для сверки: TEST-CODE"))
        assertTrue(remote.await("Срок QR истёк. Получите новый код.", 10_000))
        assertEquals(1, polls.size)
    }

    private fun answer(url: URL, body: String) = object : HttpURLConnection(url) {
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getResponseCode() = 200
        override fun getInputStream() = body.byteInputStream()
        override fun getOutputStream() = java.io.ByteArrayOutputStream()
    }
}
