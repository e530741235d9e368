/*
 * Keeps the TV app's signed-in account: it restores a stored session, signs in by device pairing
 * or email and password, keeps the access token fresh and signs out. A mutex serializes every
 * change to the session, which is persisted through TvSecureSession and mirrored into a StateFlow
 * by publish. Each change of user also switches the owner of the playback progress store, so saved
 * positions follow the account. The generation counter rises on login and sign-out but not on a
 * plain refresh, so observers can tell account switches from token renewals.
 */
package ru.dorvolia.tv.data

import android.content.Context
import android.os.Build
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class TvAccountManager(context: Context, internal val client: AppApiClient, private val positions: TvPlaybackProgressStore) {
    private val secure = TvSecureSession(context.applicationContext)
    private val lock = Mutex(); private var session: TvSession? = null; private var generation = 0L
    private val mutableState = MutableStateFlow(TvAccountState()); val state: StateFlow<TvAccountState> = mutableState.asStateFlow()

    suspend fun initialize() {
        lock.withLock {
            // Even a failed restore publishes an initialized state, so any later call returns here
            // without reading storage again.
            if (state.value.initialized) return
            try {
                session = withContext(Dispatchers.IO) { secure.read() }
                withContext(Dispatchers.IO) { positions.switchOwner(session?.userId) }
                publish()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failed restore.
                throw error
            } catch (error: Exception) {
                session = null; publish("Не удалось восстановить аккаунт. Можно войти снова.")
            }
        }
    }

    suspend fun beginPairing(): TvPairing = withContext(Dispatchers.IO) {
        val data = client.postData("/api/app/v1/cinema/tv/sessions", JSONObject().put("deviceName", "Кинозал TV · ${Build.MODEL.take(60)}").put("platform", "android_tv"))
        val activation = data.getString("activationUrl"); val uri = URI(activation)
        // Only an https activation link on the own host without credentials or port is shown as QR
        if (!(uri.scheme == "https" && uri.host == "cinema.example" && uri.userInfo == null && uri.port == -1 && uri.path.endsWith("/tv/activate"))) throw CinemaApiException("Сервер не вернул безопасный QR входа")
        // Lifetime defaults to 600 s and is clamped to 1..600, so expiresIn 900 gives now + 600000
        // ms; the poll interval is clamped to 3..30 s.
        TvPairing(data.getString("deviceCode"), data.getString("userCode"), activation, System.currentTimeMillis() + data.optLong("expiresIn", 600).coerceIn(1, 600) * 1000, data.optInt("pollInterval", 3).coerceIn(3, 30))
    }

    /**
     * The device code goes into the URL path, so it must be 16 to 256 letters, digits, underscores
     * or hyphens, otherwise require throws IllegalArgumentException.
     */
    suspend fun poll(pairing: TvPairing): JSONObject = withContext(Dispatchers.IO) { require(pairing.deviceCode.matches(Regex("[A-Za-z0-9_-]{16,256}"))); client.getData("/api/app/v1/cinema/tv/sessions/${pairing.deviceCode}") }

    suspend fun accept(data: JSONObject) = lock.withLock {
        val created = TvSession.response(data)
        // Storage and the progress owner are updated before the in-memory session, so a failed
        // write leaves the old session active.
        withContext(Dispatchers.IO) { secure.write(created); positions.switchOwner(created.userId) }
        session = created; generation += 1; publish()
    }

    suspend fun login(email: String, password: String) {
        // Only the email is trimmed; the password is sent exactly as typed.
        if (email.isBlank() || password.isBlank()) throw CinemaApiException("Введите почту и пароль")
        val response = withContext(Dispatchers.IO) { client.postRaw("/api/app/v1/auth/login", JSONObject().put("email", email.trim()).put("password", password)) }
        accept(response)
    }

    /**
     * Only the path and query of the activation link are passed, URL-encoded, as the next
     * parameter.
     */
    fun yandexBrowserUrl(pairing: TvPairing): String { val target = URI(pairing.activationUrl); return "https://cinema.example/auth/oauth/yandex?next=${URLEncoder.encode(target.rawPath + "?" + target.rawQuery,"UTF-8")}" }

    suspend fun token(): String? = lock.withLock {
        val current = session ?: return null
        // A token with more than a minute left is returned as is: 90 s left returns it, 30 s left
        // triggers renewal.
        if (current.expiresAt - System.currentTimeMillis() > 60_000) return current.access
        // A 401 or 403 clears storage and the progress owner and returns null; any other API error
        // still returns the old token if it has not yet expired, otherwise it is rethrown.
        try {
            // Without a refresh token the access token is checked against the profile and kept for another day
            val replacement = withContext(Dispatchers.IO) { if (current.refresh.isNotBlank()) TvSession.response(client.postData("/api/app/v1/cinema/tv/token", JSONObject().put("refreshToken", current.refresh))) else { val me = client.authorized(current.access).getRaw("/api/app/v1/auth/me"); require(me.optString("id") == current.userId); TvSession(current.userId, me.optString("displayName").takeUnless { it.isBlank() || it == "null" } ?: current.name, current.access, "", System.currentTimeMillis() + 86_400_000, "") } }
            withContext(Dispatchers.IO) { secure.write(replacement) }; session = replacement; publish(); replacement.access
        }
        catch (error: AppApiException) { if (error.status == 401 || error.status == 403) { withContext(Dispatchers.IO) { secure.clear(); positions.switchOwner(null) }; session = null; generation += 1; publish("Сессия истекла. Войдите по QR снова.") ; return null }; if (current.expiresAt > System.currentTimeMillis()) return current.access; throw error }
    }

    suspend fun signOut() {
        lock.withLock {
            val current = session
            // The revocation error is captured so local cleanup runs regardless.
            val revocationError = runCatching { if (current != null && current.refresh.isNotBlank()) withContext(Dispatchers.IO) { client.postData("/api/app/v1/cinema/tv/revoke", JSONObject().put("refreshToken", current.refresh)) } }.exceptionOrNull()
            // NonCancellable lets the local wipe finish even if the caller is cancelled.
            withContext(NonCancellable + Dispatchers.IO) { secure.clear(); positions.switchOwner(null) }
            session = null; generation += 1; publish()
            // A failed revocation on the server still signs out locally
            if (revocationError != null && revocationError !is AppApiException) throw revocationError
        }
    }

    /**
     * Every publish marks the state initialized and replaces any earlier message.
     */
    private fun publish(message: String? = null) { mutableState.value = TvAccountState(true, session?.userId, session?.name, message, generation) }
}
