/*
 * Runs JSON requests against an app API over HttpURLConnection and turns every failure into an
 * AppApiException with a kind and a readable message. Every public call goes through request,
 * which builds the URL, sets the headers, writes an optional body, reads a response capped in size
 * by path, and checks the status. The data variants unwrap a required "data" object, while the raw
 * variants return the whole body. syncSnapshot adds ETag-based conditional GETs, and instances
 * keep no mutable state because each call opens and disconnects its own connection.
 */
package ru.dorvolia.tv.data

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * connectionFactory opens the connection for each request and defaults to URL.openConnection cast
 * to HttpURLConnection.
 */
class AppApiClient(private val baseUrl: String, private val authToken: String? = null, private val connectionFactory: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }) {
    // Returns a new client with the same base URL and factory, leaving this one unchanged.
    fun authorized(token: String): AppApiClient = AppApiClient(baseUrl, token, connectionFactory)
    fun syncSnapshot(etag: String?): Pair<JSONObject?, String?> {
        var newEtag: String? = null
        // The callback receives the ETag header of the response, which may be null if the server
        // sends none.
        val response = request("/profile/api/localstorage", "GET", etag = etag) { newEtag = it }
        // A null snapshot means the server answered 304 to the supplied etag, so the caller keeps
        // its cached copy.
        val snapshot = if (response.optBoolean("_notModified")) null else response
        return Pair(snapshot, newEtag)
    }
    fun pushSync(body: JSONObject): JSONObject = request("/profile/api/localstorage", "PUT", body = body)
    fun getData(path: String): JSONObject = data(request(path, "GET"))
    fun getRaw(path: String): JSONObject = request(path, "GET")
    fun postData(path: String, body: JSONObject, idempotencyKey: String? = null): JSONObject =
        data(request(path, "POST", body, idempotencyKey))
    fun postRaw(path: String, body: JSONObject): JSONObject = request(path, "POST", body)
    // A missing or non-object "data" field becomes a RESPONSE error.
    private fun data(response: JSONObject): JSONObject = response.optJSONObject("data")
        ?: throw AppApiException(AppApiErrorKind.RESPONSE, "Сервер вернул неполный ответ. Повторите позже.")
    private fun request(path: String, method: String, body: JSONObject? = null, idempotencyKey: String? = null, etag: String? = null, onEtag: (String?) -> Unit = {}): JSONObject {
        var connection: HttpURLConnection? = null
        // The catch order matters: cancellation and AppApiException pass through unchanged, and
        // SocketTimeoutException is caught before its supertype IOException. Anything else,
        // including a failed require, becomes a RESPONSE error.
        return try {
            require(path.startsWith('/') && !path.startsWith("//"))
            connection = connectionFactory(URL(baseUrl.trimEnd('/') + path))
            connection.apply {
                // Redirects are not followed, so a 3xx reaches httpError and maps to RESPONSE.
                requestMethod = method; connectTimeout = 10_000; readTimeout = 20_000; instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                authToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (path == "/profile/api/localstorage") setRequestProperty("X-Dorvolia-Sync-Features", "saved-state-v1")
                etag?.let { setRequestProperty("If-None-Match", it) }
                if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
                idempotencyKey?.let { setRequestProperty("Idempotency-Key", it) }
                // The body is written last because opening the output stream sends the request,
                // and headers set afterwards would be lost.
                if (body != null) outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }
            val code = connection.responseCode
            // The ETag is reported before the status is checked, so it also comes from error
            // responses.
            onEtag(connection.getHeaderField("ETag"))
            // A 304 counts as not-modified only for a conditional GET; any other 304 falls through
            // to the error path.
            if (code == 304 && method == "GET" && etag != null) return JSONObject().put("_notModified", true)
            // Response size cap depends on the endpoint
            val responseBody = readLimited(if (code in 200..299) connection.inputStream else connection.errorStream, when {
                // The limits count decoded chars, not bytes; the default is 8 * 1024 * 1024 =
                // 8,388,608.
                path == "/profile/api/localstorage" -> 32 * 1024 * 1024
                path.startsWith("/api/app/v1/works/") -> 64 * 1024 * 1024
                path.startsWith("/api/app/v1/media/chapters") -> 16 * 1024 * 1024
                else -> 8 * 1024 * 1024
            })
            if (code !in 200..299) throw httpError(code, responseBody)
            try { JSONObject(responseBody) } catch (e: Exception) {
                throw AppApiException(AppApiErrorKind.RESPONSE, "Сервер вернул некорректный ответ. Повторите позже.", e)
            }
        } catch (e: CancellationException) { throw e } catch (e: AppApiException) { throw e }
        catch (e: SocketTimeoutException) { throw AppApiException(AppApiErrorKind.NETWORK, "Сервер долго не отвечает. Попробуйте ещё раз.", e) }
        catch (e: IOException) { throw AppApiException(AppApiErrorKind.NETWORK, "Нет связи с сервером. Проверьте интернет и повторите.", e) }
        catch (e: Exception) { throw AppApiException(AppApiErrorKind.RESPONSE, "Не удалось обработать ответ. Попробуйте ещё раз.", e) }
        finally { try { connection?.disconnect() } catch (_: Exception) { } }
    }

    // A null stream, such as an error status with no body, yields "", so httpError falls back to
    // its default texts.
    private fun readLimited(stream: InputStream?, limit: Int): String {
        if (stream == null) return ""
        return stream.bufferedReader(Charsets.UTF_8).use { reader ->
            val output = StringBuilder()
            val buffer = CharArray(4096)
            while (true) { val read = reader.read(buffer); if (read < 0) break
                // The check runs before appending, so a body of exactly the limit is accepted.
                if (output.length + read > limit) throw AppApiException(AppApiErrorKind.RESPONSE, "Ответ сервера слишком большой. Попробуйте позже.")
                output.appendRange(buffer, 0, read)
            }
            output.toString()
        }
    }

    private fun httpError(status: Int, body: String): AppApiException {
        val kind = when { status == 401 || status == 403 -> AppApiErrorKind.ACCESS; status == 404 -> AppApiErrorKind.NOT_FOUND; status in 500..599 -> AppApiErrorKind.SERVER; else -> AppApiErrorKind.RESPONSE }
        // Uses the first errors[].message, falling back to the top-level message. Line breaks
        // collapse to spaces, text containing angle brackets is dropped, and the result is cut to
        // 180 chars.
        val message = runCatching { JSONObject(body) }.getOrNull()?.let { root ->
            root.optJSONArray("errors")?.optJSONObject(0)?.optString("message")
                ?.takeIf { it.isNotBlank() } ?: root.optString("message")
        }?.replace(Regex("[\\r\\n\\t]+"), " ")?.trim()?.takeIf { it.isNotBlank() && '<' !in it && '>' !in it }?.take(180)
        // 429 and 5xx always use fixed texts; otherwise a server message wins, so a 404 with
        // {"message":"Gone"} gives "Gone" with kind NOT_FOUND.
        val readable = when { status == 429 -> "Слишком много запросов. Подождите и попробуйте ещё раз."; status in 500..599 -> "Сервер временно недоступен. Попробуйте позже."; message != null -> message; status == 401 || status == 403 -> "Для этого действия нужен доступ к учётной записи."; status == 404 -> "Материал не найден или больше не доступен."; else -> "Не удалось выполнить запрос ($status). Попробуйте ещё раз." }
        return AppApiException(kind, readable, status = status)
    }
}
