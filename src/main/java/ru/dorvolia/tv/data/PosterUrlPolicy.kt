/*
 * Parses and vets poster addresses: initial checks a raw string, while redirect trims a Location
 * value, returns null when it is blank, and resolves relative values against the current URI
 * before the same check.
 */
package ru.dorvolia.tv.data

import java.net.URI

object PosterUrlPolicy {
    fun initial(value: String): URI? =
        runCatching { URI(value) }.getOrNull()?.takeIf(::isSafe)

    fun redirect(current: URI, location: String?): URI? {
        val value = location?.trim().orEmpty()
        if (value.isEmpty()) return null
        val candidate = runCatching { current.resolve(value) }.getOrNull()
        return candidate?.takeIf(::isSafe)
    }

    /**
     * Passes only https URIs that have a non-blank host and no user info.
     */
    private fun isSafe(uri: URI): Boolean =
        uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null
}
