/*
 * Checks how AppApiClient turns HTTP answers into data or AppApiException, without any network.
 * Each client's connection factory returns a CannedConnection, so every call sees the same status,
 * body and ETag. failure runs getData against a default path and returns the thrown exception;
 * assertFailure then compares its kind and readable message. The cases cover status mapping,
 * malformed and oversized bodies, and the ETag round trip of syncSnapshot.
 */
package ru.dorvolia.tv.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppApiClientTest {
    /** Answers every request with one status, body and ETag, without a network. */
    private class CannedConnection(url: URL, private val code: Int, private val body: String, private val etag: String?) : HttpURLConnection(url) {
        override fun connect() = Unit
        override fun disconnect() = Unit
        override fun usingProxy() = false
        override fun getResponseCode() = code
        override fun getInputStream(): InputStream = if (code in 200..299) body.byteInputStream() else throw IOException("HTTP $code")
        override fun getErrorStream(): InputStream? = body.takeIf { it.isNotEmpty() }?.byteInputStream()
        override fun getHeaderField(name: String?): String? = etag.takeIf { name == "ETag" }
        override fun getOutputStream(): OutputStream = ByteArrayOutputStream()
    }

    private fun client(code: Int, body: String = "", etag: String? = null) =
        AppApiClient("https://api.example/") { CannedConnection(it, code, body, etag) }

    /**
     * The default path is the home endpoint, the one that rejects the 8 MiB body in
     * sizeCapDependsOnTheEndpoint.
     */
    private fun failure(code: Int, body: String = "", path: String = "/api/app/v1/cinema/home"): AppApiException =
        assertThrows(AppApiException::class.java) { client(code, body).getData(path) }

    private fun assertFailure(kind: AppApiErrorKind, message: String, error: AppApiException) {
        assertEquals(kind, error.kind)
        assertEquals(message, error.message)
    }

    @Test
    fun statusesBecomeKindsAndReadableTexts() {
        assertFailure(AppApiErrorKind.ACCESS, "Для этого действия нужен доступ к учётной записи.", failure(401))
        // The server's own message is used for 403 once trimmed, with its line break turned into a
        // space.
        assertFailure(AppApiErrorKind.ACCESS, "Нет прав на просмотр", failure(403, """{"errors":[{"message":" Нет прав\nна просмотр "}]}"""))
        // The body's message is not shown here; the fixed text for 404 is.
        assertFailure(AppApiErrorKind.NOT_FOUND, "Материал не найден или больше не доступен.", failure(404, """{"message":"<b>Not found</b>"}"""))
        // 429 and 503 keep their fixed texts even when the body carries a message. 429 is a
        // RESPONSE error, not a SERVER one.
        assertFailure(AppApiErrorKind.RESPONSE, "Слишком много запросов. Подождите и попробуйте ещё раз.", failure(429, """{"message":"Медленнее"}"""))
        assertFailure(AppApiErrorKind.SERVER, "Сервер временно недоступен. Попробуйте позже.", failure(503, """{"message":"Сломалось"}"""))
        // A blank message inside errors falls through to the top-level message.
        assertFailure(AppApiErrorKind.RESPONSE, "Сумма ниже минимальной", failure(422, """{"errors":[{"message":" "}],"message":"Сумма ниже минимальной"}"""))
        // A 300-character server message comes back cut to 180 characters.
        assertEquals(180, failure(400, """{"message":"${"я".repeat(300)}"}""").message!!.length)
        // A status with no text of its own, here a redirect, gets a generic message that names the
        // code.
        assertFailure(AppApiErrorKind.RESPONSE, "Не удалось выполнить запрос (302). Попробуйте ещё раз.", failure(302))
        assertEquals(503, failure(503).status)
    }

    @Test
    fun malformedBodiesAreResponseErrors() {
        // Text that is not JSON, and a JSON array, both count as incorrect answers even with
        // status 200.
        listOf("не json", "[1,2]").forEach {
            assertFailure(AppApiErrorKind.RESPONSE, "Сервер вернул некорректный ответ. Повторите позже.", failure(200, it))
        }
        // An object without the data wrapper is incomplete for getData, while getRaw returns the
        // object as it came.
        assertFailure(AppApiErrorKind.RESPONSE, "Сервер вернул неполный ответ. Повторите позже.", failure(200, """{"ok":true}"""))
        assertEquals(true, client(200, """{"ok":true}""").getRaw("/api/works/1/rating").getBoolean("ok"))
    }

    @Test
    fun sizeCapDependsOnTheEndpoint() {
        // The text alone is 8 MiB, so with the wrapper the body is a little over that.
        val big = """{"data":{"text":"${"x".repeat(8 * 1024 * 1024)}"}}"""
        assertFailure(AppApiErrorKind.RESPONSE, "Ответ сервера слишком большой. Попробуйте позже.", failure(200, big))
        // The same body passes on the works endpoint, and its text arrives whole.
        assertEquals(8 * 1024 * 1024, client(200, big).getData("/api/app/v1/works/7").getString("text").length)
    }

    @Test
    fun unchangedSnapshotKeepsTheEtag() {
        // A 304 with an ETag sent yields no snapshot, and returns the server's new ETag in place
        // of the old one.
        val (snapshot, etag) = client(304, etag = "\"v2\"").syncSnapshot("\"v1\"")
        assertNull(snapshot)
        assertEquals("\"v2\"", etag)
        // With no ETag sent, a 304 is not a valid answer and fails like any other unexpected
        // status.
        assertFailure(AppApiErrorKind.RESPONSE, "Не удалось выполнить запрос (304). Попробуйте ещё раз.",
            assertThrows(AppApiException::class.java) { client(304).syncSnapshot(null) })
    }
}
