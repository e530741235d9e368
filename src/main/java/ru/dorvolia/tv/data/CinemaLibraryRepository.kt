/*
 * Turns backend JSON endpoints into catalog pages, cards, chapters, ratings and works, sending
 * every request through the shared AppApiClient and parsing results with CinemaJson and related
 * readers. Most listing calls ask for 30 items starting at a caller-given offset. The only mutable
 * state is the cached id of the start category, which is filled by the first successful START
 * lookup and reused afterwards. Search combines a media request with an authors suggestion request
 * and tolerates failure of the second for mixed searches.
 */
package ru.dorvolia.tv.data

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

class CinemaLibraryRepository(
    private val client: AppApiClient
) {
    /**
     * Stays null after a failed lookup, so the next START request tries again.
     */
    private var startCategoryId: Long? = null

    /**
     * Missing fields read as a 0.0 average and 0 votes, and vote below parses its response the
     * same way.
     */
    fun rating(workId: Long): CinemaRating {
        val json = client.getRaw("/api/works/$workId/rating")
        return CinemaRating(json.optDouble("avg", 0.0), json.optInt("votes_count", 0))
    }

    fun vote(workId: Long, value: Int): CinemaRating {
        val json = client.postRaw("/api/works/$workId/vote", JSONObject().put("rating", value))
        return CinemaRating(json.optDouble("avg", 0.0), json.optInt("votes_count", 0))
    }

    /**
     * Each section maps to its own endpoint. Sort "date" becomes "new" for music, and POPULAR uses
     * the sort as its period, so "date" falls back to "month".
     */
    fun section(section: TvSection, offset: Int, sort: String = "date"): CinemaPage {
        val path = when (section) {
            TvSection.MADE -> "/api/app/v1/media/collections/dorvolia-audiobooks?sort=$sort"
            TvSection.LECTURES -> "/api/app/v1/media/collections/lectures?sort=$sort"
            TvSection.MUSIC -> "/api/app/v1/media/items?type=audio&material=music&sort=${if (sort == "date") "new" else sort}"
            TvSection.POPULAR -> {
                val period = sort.takeIf { it in setOf("day", "week", "month", "year", "all") } ?: "month"
                "/api/app/v1/media/popular?period=$period"
            }
            TvSection.START -> {
                // The category is resolved by slug only once. A missing or non-positive id raises
                // CinemaApiException instead of being cached.
                val categoryId = startCategoryId
                    ?: client.getData("/api/app/v1/media/categories/resolve?slug=s-chego-nachat")
                        .optLong("id")
                        .takeIf { it > 0 }
                        ?.also { startCategoryId = it }
                    ?: throw CinemaApiException("Раздел «С чего начать» временно недоступен")
                // START pages come from the category endpoint via browse, which skips the media
                // filter below.
                return browse(
                    CinemaDiscoveryEntry(categoryId, CinemaBrowseType.CATEGORY, section.title, null, null),
                    offset
                )
            }
            else -> throw CinemaApiException("Этот раздел не является каталогом")
        }
        // Every path above already carries a query string, so the paging parameters are appended
        // with &.
        val page = CinemaJson.page(client.getData("$path&offset=$offset&limit=30"))
        // Cards with neither video nor audio are dropped after paging, so a page may hold fewer
        // than 30 items.
        return page.copy(items = page.items.filter { it.hasVideo || it.hasAudio })
    }

    fun cards(ids: List<Long>): List<CinemaCard> {
        if (ids.isEmpty()) return emptyList()
        // For example, ids 5, 5, 0, 7 become "5,7". At most the first 48 distinct positive ids are
        // sent.
        val normalized = ids.filter { it > 0 }.distinct().take(48).joinToString(",")
        val data = client.getData("/api/app/v1/cinema/cards?ids=$normalized")
        return CinemaJson.page(data).items
    }

    fun chapters(kind: String, fileId: Long): List<TvMediaChapter> {
        // Unknown kinds, or ids outside 1..Int.MAX_VALUE, return an empty list without any
        // request.
        if (kind !in setOf("audio", "video") || fileId !in 1L..Int.MAX_VALUE.toLong()) return emptyList()
        return TvChapterJson.read(
            client.getData("/api/app/v1/media/chapters?kind=$kind&ids=$fileId"),
            kind,
            fileId
        )
    }

    fun catalog(kind: String, sort: String, offset: Int): CinemaPage =
        CinemaJson.page(
            client.getData(
                "/api/app/v1/cinema/catalog?kind=$kind&sort=$sort&offset=$offset&limit=30"
            )
        )

    fun discovery(): CinemaDiscovery =
        CinemaJson.discovery(client.getData("/api/app/v1/cinema/discovery"))

    fun categories(): List<CinemaDiscoveryEntry> {
        val result = mutableListOf<CinemaDiscoveryEntry>()
        val root = client.getData("/api/app/v1/media/catalog").optJSONArray("categories")
        // Depth-first walk that adds each category before its children, so the flat list keeps
        // tree order.
        fun append(items: JSONArray?, level: Int) {
            // Recursion stops past level 12 whatever the data holds.
            if (items == null || level > 12) return
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // An item without a positive id is skipped together with its whole subtree.
                val id = item.optLong("id").takeIf { it > 0 } ?: continue
                // Nested categories are indented with ideographic spaces, at most three levels deep
                result += CinemaDiscoveryEntry(
                    id,
                    CinemaBrowseType.CATEGORY,
                    "　".repeat(level.coerceAtMost(3)) + item.optString("title"),
                    null,
                    null
                )
                append(item.optJSONArray("children"), level + 1)
            }
        }
        append(root, 0)
        return result
    }

    fun browse(
        entry: CinemaDiscoveryEntry,
        offset: Int,
        sort: String = "date",
        material: String = "all"
    ): CinemaPage =
        if (entry.type == CinemaBrowseType.CATEGORY) {
            // Category pages use the media endpoint with sort "date" mapped to "new". The other
            // browse types below ignore sort and material.
            val data = client.getData(
                "/api/app/v1/media/categories/${entry.id}?sort=${if (sort == "date") "new" else sort}" +
                    "&material=$material&type=all&offset=$offset&limit=30"
            )
            // A non-blank server title wins over the entry title. A blank description, or the
            // literal text "null", becomes null.
            CinemaJson.page(data).copy(
                title = data.optJSONObject("category")?.optString("title")?.takeIf { it.isNotBlank() } ?: entry.title,
                description = data.optJSONObject("category")?.optString("description")
                    ?.takeIf { value -> value.isNotBlank() && value != "null" },
                category = tvCategoryMetadata(data)
            )
        } else {
            CinemaJson.page(
                client.getData(
                    "/api/app/v1/cinema/browse/${entry.type.path}/${entry.id}?offset=$offset&limit=30"
                )
            )
        }

    fun search(query: String, kind: String, offset: Int): CinemaPage {
        // Form-encodes the query as UTF-8, so spaces become +.
        val encoded = URLEncoder.encode(query, "UTF-8")
        // An authors-only search skips the media request and starts from an empty page.
        val page = if (kind == "authors") CinemaPage(null, null, emptyList(), null)
        else CinemaJson.page(
            client.getData("/api/app/v1/search/cinema?q=$encoded&kind=$kind&offset=$offset&limit=30")
        )
        // Authors are fetched only for the first page of an "all" or "authors" search.
        if (offset > 0 || kind !in listOf("all", "authors")) return page
        return try {
            page.copy(
                authors = cinemaSearchAuthors(
                    client.getData("/api/app/v1/search/suggest?q=$encoded&area=media&scope=authors&limit=25")
                )
            )
        } catch (error: CancellationException) {
            // Rethrown so that cancellation is not treated as an API failure.
            throw error
        } catch (error: AppApiException) {
            // An authors-only search has nothing else to show, so it fails. A mixed search keeps
            // its items and flags the authors as unavailable.
            if (kind == "authors") throw error else page.copy(authorsUnavailable = true)
        }
    }

    fun work(id: Long): CinemaWork =
        CinemaJson.work(client.getRaw("/api/app/v1/works/$id"))
}
