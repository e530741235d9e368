package ru.dorvolia.tv.data

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the session in the app's private preferences, which no other app can read. Calls touch
 * the disk, so callers run them on Dispatchers.IO.
 */
class TvSecureSession(context: Context) {
    private val prefs = context.getSharedPreferences("tv_session", Context.MODE_PRIVATE)

    /**
     * Null when nothing is stored. Corrupt data throws, and initialize() then offers a new
     * sign-in.
     */
    fun read(): TvSession? {
        val raw = prefs.getString(KEY_SESSION, null) ?: return null
        val json = JSONObject(raw)
        return TvSession(
            json.getString("userId"),
            if (json.isNull("name")) null else json.getString("name"),
            json.getString("access"),
            json.optString("refresh"),
            json.getLong("expiresAt"),
            json.optString("email"),
        )
    }

    fun write(session: TvSession) {
        val json = JSONObject()
            .put("userId", session.userId)
            .put("name", session.name)
            .put("access", session.access)
            .put("refresh", session.refresh)
            .put("expiresAt", session.expiresAt)
            .put("email", session.email)
        // commit, not apply: the caller switches the progress owner right after and must not
        // lose the session to a crash in between.
        check(prefs.edit().putString(KEY_SESSION, json.toString()).commit())
    }

    fun clear() {
        check(prefs.edit().remove(KEY_SESSION).commit())
    }

    private companion object {
        const val KEY_SESSION = "session"
    }
}
