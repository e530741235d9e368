/*
 * Turns a relative or absolute site link into its https article or blog address, or returns null.
 */
package ru.dorvolia.tv.data

import java.net.URI

fun canonicalArticleUrl(raw: String): String? {
    return runCatching {
        val uri = URI("https://site.example").resolve(raw)
        if (uri.scheme !in setOf("https", "http") || uri.host !in setOf("site.example", "www.site.example") || uri.userInfo != null || uri.port != -1) return null
        val parts = uri.path.trim('/').split('/')
        if (parts.size != 2 || parts[0] !in setOf("article", "blog")) return null
        URI("https", "site.example", uri.path.trimEnd('/'), null).toString()
    }.getOrNull()
}
