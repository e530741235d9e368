/*
 * Turns the results array of a JSON search response into author CinemaDiscoveryEntry values,
 * skipping non-author targets and entries without an id or name.
 */
package ru.dorvolia.tv.data

import java.net.URI

import org.json.JSONObject

/** Collects author entries from search results, keeping only https thumbnails and dropping duplicate ids. */
internal fun cinemaSearchAuthors(data: JSONObject): List<CinemaDiscoveryEntry> =
    buildList {
        // A missing results array yields an empty list.
        val results = data.optJSONArray("results") ?: return@buildList
        for (index in 0 until results.length()) {
            val result = results.optJSONObject(index) ?: continue
            val target = result.optJSONObject("target") ?: continue
            if (target.optString("kind") != "author") continue
            // optLong gives 0 when authorId is absent, so such entries are skipped.
            val authorId = target.optLong("authorId").takeIf { it > 0L } ?: continue
            val name = result.optString("title").trim().ifBlank { null } ?: continue
            // Any other URL, including an unparsable one, becomes a null thumbnail rather than
            // dropping the author.
            val thumbnail = result.optString("thumbUrl").takeIf { value ->
                runCatching { URI(value) }.getOrNull()?.let { uri ->
                    uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null
                } == true
            }
            // Duplicate ids are removed after the loop, keeping the first one.
            add(CinemaDiscoveryEntry(authorId, CinemaBrowseType.AUTHOR, name, null, thumbnail))
        }
    }.distinctBy { it.id }
