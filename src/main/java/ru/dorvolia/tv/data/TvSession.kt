package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * A signed-in TV session. refresh is "" when the server gave no refresh token, and expiresAt is
 * the access token's expiry in epoch milliseconds.
 */
data class TvSession(
    val userId: String,
    val name: String?,
    val access: String,
    val refresh: String,
    val expiresAt: Long,
    val email: String = "",
) {
    companion object {
        /**
         * Reads a token answer: the authorized pairing poll, the raw login answer or the refresh
         * answer, with or without a data wrapper. Throws CinemaApiException (an AppApiException),
         * so a failed refresh keeps a still valid old token.
         */
        fun response(data: JSONObject): TvSession {
            val root = data.optJSONObject("data") ?: data
            val user = root.optJSONObject("user")
            val access = root.clean("accessToken")
                ?: throw CinemaApiException("Сервер не вернул ключ доступа. Войдите снова.")
            val userId = (user?.clean("id") ?: root.clean("userId"))
                ?: throw CinemaApiException("Сервер не вернул учётную запись. Войдите снова.")
            // Without an expiry the token is trusted for a day, like a token checked against the
            // profile.
            val expiresIn = root.optLong("expiresIn").takeIf { it > 0 } ?: 86_400L
            return TvSession(
                userId,
                user?.clean("displayName") ?: root.clean("displayName"),
                access,
                root.clean("refreshToken").orEmpty(),
                System.currentTimeMillis() + expiresIn * 1000,
                user?.clean("email").orEmpty(),
            )
        }

        private fun JSONObject.clean(key: String) = optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
    }
}
