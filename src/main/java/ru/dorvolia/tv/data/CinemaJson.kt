package ru.dorvolia.tv.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads cinema cards, pages, discovery tabs and work pages. Ids must be positive (numeric strings
 * count), text is trimmed with blank or "null" read as absent, and links are kept only as https
 * with a host and no user info. Malformed entries of a list are skipped.
 */
internal object CinemaJson {
    /**
     * Also reads back the cards TvPlaybackProgressStore caches, which use this same shape; absent
     * subtitle or imageUrl keys stand for null.
     */
    fun card(item: JSONObject): CinemaCard? {
        val id = item.optLong("id").takeIf { it > 0 } ?: return null
        val title = item.clean("title") ?: return null
        val content = item.optJSONObject("content")
        return CinemaCard(
            id = id,
            title = title,
            subtitle = item.clean("subtitle"),
            imageUrl = item.https("imageUrl"),
            hasVideo = content?.optBoolean("hasVideo") == true,
            hasAudio = content?.optBoolean("hasAudio") == true,
        )
    }

    fun page(data: JSONObject): CinemaPage {
        val items = data.optJSONArray("items") ?: throw CinemaApiException("Сервер не вернул список материалов")
        // Paging may sit at the top level or in a pagination object, as in the fund lists.
        val paging = data.optJSONObject("pagination") ?: data
        return CinemaPage(
            title = data.clean("title"),
            description = data.clean("description"),
            items = cards(items),
            // nextOffset stays null unless hasMore is true and nextOffset is present and not negative.
            nextOffset = paging.optInt("nextOffset", -1).takeIf { paging.optBoolean("hasMore") && it >= 0 },
        )
    }

    /**
     * A missing tab reads as an empty list, so one absent tab does not hide the others.
     */
    fun discovery(data: JSONObject): CinemaDiscovery = CinemaDiscovery(
        entries(data.optJSONArray("categories"), CinemaBrowseType.CATEGORY),
        entries(data.optJSONArray("collections"), CinemaBrowseType.COLLECTION),
        entries(data.optJSONArray("authors"), CinemaBrowseType.AUTHOR),
    )

    /**
     * The work comes from a raw request, so an optional data wrapper is unwrapped here.
     */
    fun work(json: JSONObject): CinemaWork {
        val data = json.optJSONObject("data") ?: json
        val id = data.optLong("id").takeIf { it > 0 } ?: throw CinemaApiException("Не удалось прочитать произведение")
        val title = data.clean("title") ?: throw CinemaApiException("Не удалось прочитать произведение")
        // The author object gives both the name line and the entry that opens the author's page.
        val author = data.optJSONObject("author")
        return CinemaWork(
            id = id,
            title = title,
            author = author?.clean("title"),
            imageUrl = data.https("imageUrl"),
            description = data.clean("description"),
            categories = entries(data.optJSONArray("categories"), CinemaBrowseType.CATEGORY),
            audio = tracks(data.optJSONArray("audio"), "audio"),
            video = tracks(data.optJSONArray("video"), "video"),
            related = cards(data.optJSONArray("related")),
            authorEntry = author?.let { entry(it, CinemaBrowseType.AUTHOR) },
            webUrl = data.https("webUrl"),
            sections = sections(data.optJSONArray("sections"), 0),
        )
    }

    private fun cards(array: JSONArray?): List<CinemaCard> =
        objects(array).mapNotNull(::card)

    private fun entries(array: JSONArray?, type: CinemaBrowseType): List<CinemaDiscoveryEntry> =
        objects(array).mapNotNull { entry(it, type) }

    private fun entry(item: JSONObject, type: CinemaBrowseType): CinemaDiscoveryEntry? {
        val id = item.optLong("id").takeIf { it > 0 } ?: return null
        val title = item.clean("title") ?: return null
        return CinemaDiscoveryEntry(id, type, title, item.clean("description"), item.https("imageUrl"))
    }

    private fun tracks(array: JSONArray?, kind: String): List<CinemaTrack> {
        // Track ids key the list rows, the play queue and the media items, so they must be unique
        // within the list. A missing or repeated id falls back to kind and position.
        val seen = mutableSetOf<String>()
        return objects(array).mapIndexedNotNull { index, item ->
            val title = item.clean("title") ?: return@mapIndexedNotNull null
            val id = (item.clean("id")?.takeIf { it !in seen } ?: "$kind:$index")
                .takeIf(seen::add) ?: return@mapIndexedNotNull null
            val adaptive = item.clean("adaptive")?.takeIf { it == "hls" || it == "dash" }
            val listed = objects(item.optJSONArray("sources")).mapNotNull { source ->
                val url = source.https("url") ?: return@mapNotNull null
                CinemaSource(
                    source.clean("label") ?: "Источник",
                    url,
                    source.clean("mimeType"),
                    source.clean("adaptive")?.takeIf { it == "hls" || it == "dash" },
                )
            }
            val playbackUrl = item.https("playbackUrl") ?: listed.firstOrNull()?.url
            // The player only plays from sources, so a playable track without any gets its
            // playback link as the one source.
            val sources = listed.ifEmpty {
                playbackUrl?.let { listOf(CinemaSource("Оригинал", it, item.clean("mimeType"), adaptive)) }.orEmpty()
            }
            CinemaTrack(
                id = id,
                title = title,
                duration = item.clean("duration"),
                playbackUrl = playbackUrl,
                adaptive = adaptive,
                externalWebUrl = item.https("externalWebUrl"),
                fileId = item.optLong("fileId").takeIf { it > 0 },
                sources = sources,
                subtitles = objects(item.optJSONArray("subtitles")).mapNotNull { subtitle ->
                    val url = subtitle.https("url") ?: return@mapNotNull null
                    val language = subtitle.clean("language")
                    CinemaSubtitle(subtitle.clean("label") ?: language ?: "Субтитры", language, url)
                },
                sectionId = item.clean("sectionId"),
                sectionTitle = item.clean("sectionTitle"),
            )
        }
    }

    /**
     * Stops below level 12, like the category tree, so a very deep or looping tree cannot recurse
     * without end.
     */
    private fun sections(array: JSONArray?, level: Int): List<CinemaWorkSection> {
        if (level > 12) return emptyList()
        return objects(array).mapNotNull { item ->
            CinemaWorkSection(
                id = item.clean("id") ?: return@mapNotNull null,
                title = item.clean("title") ?: return@mapNotNull null,
                level = item.optInt("level", level),
                parentId = item.clean("parentId"),
                type = item.clean("type"),
                children = sections(item.optJSONArray("children"), level + 1),
            )
        }
    }

    private fun objects(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }

    private fun JSONObject.clean(key: String) = optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }

    private fun JSONObject.https(key: String) = clean(key)?.takeIf {
        runCatching { URI(it).let { uri -> uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null } }
            .getOrDefault(false)
    }
}
