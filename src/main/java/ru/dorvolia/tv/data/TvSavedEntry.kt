package ru.dorvolia.tv.data

import java.net.URI
import org.json.JSONObject

/**
 * One saved item: key is its collection (one of TvCollections.keys), id its key inside that
 * collection and json the item as stored and synced. Identity equality is enough, entries are only
 * looked up in the list they came from.
 */
class TvSavedEntry(
    val key: String,
    val id: String,
    val json: JSONObject,
) {
    /**
     * A work card for saved works and for saved files that name their work; null for authors,
     * campaigns and articles, which the shelves draw from the raw json instead.
     */
    fun card(): CinemaCard? {
        val workId = when (key) {
            "media_favorites", "media_watch_later" -> json.optLong("id")
            "dorvolia_favorites", "dorvolia_watch_later" -> json.optLong("workId")
            else -> return null
        }.takeIf { it > 0 } ?: return null
        val title = json.clean("title") ?: return null
        // The kind is the one TvCollections.toggle wrote, so a card saved as video stays a video.
        val kind = json.optString("kind")
        return CinemaCard(
            workId,
            title,
            json.clean("subtitle"),
            json.clean("thumbUrl")?.takeIf { value ->
                runCatching { URI(value) }.getOrNull()?.let { uri ->
                    uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null
                } == true
            },
            hasVideo = kind == "video",
            hasAudio = kind == "audio",
        )
    }

    private fun JSONObject.clean(key: String) = optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
}
