/*
 * Turns content API JSON into blog page cards and article models, skipping entries that cannot be
 * used. page keeps only items whose link canonicalArticleUrl accepts, and returns a next offset
 * only when the server says more results exist. article lays response fields over a fallback card
 * and flattens each block's text. The helpers drop blank or "null" strings and accept only https
 * URLs that have a host and no user info.
 */
package ru.dorvolia.tv.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object TvContentJson {
    fun page(data: JSONObject): TvBlogPage {
        val items = data.optJSONArray("items") ?: throw CinemaApiException("Сервер не вернул статьи")
        val cards = (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val url = canonicalArticleUrl(item.optString("webUrl").ifBlank { item.optString("href") })
                ?: return@mapNotNull null
            TvBlogCard(
                id = item.optString("id").substringAfterLast(':').toLongOrNull(),
                title = item.optString("title"),
                subtitle = item.clean("subtitle"),
                imageUrl = item.https("imageUrl"),
                url = url,
                description = item.clean("description"),
            )
        }
        // The next offset is kept only when hasMore is true and the offset is at least 0; hasMore
        // false with nextOffset 24 gives null, which ends paging.
        return TvBlogPage(cards, data.optInt("nextOffset", -1).takeIf { data.optBoolean("hasMore") && it >= 0 })
    }

    @Throws(CinemaApiException::class)
    fun article(data: JSONObject, fallback: TvBlogCard): TvArticle {
        val blocks = data.optJSONArray("blocks") ?: throw CinemaApiException("Не удалось прочитать статью")
        return TvArticle(
            card = fallback.copy(
                title = data.clean("title") ?: fallback.title,
                subtitle = data.clean("author") ?: fallback.subtitle,
                imageUrl = data.https("imageUrl") ?: fallback.imageUrl,
                url = canonicalArticleUrl(data.optString("webUrl")) ?: fallback.url,
            ),
            blocks = (0 until blocks.length()).mapNotNull { index ->
                val item = blocks.optJSONObject(index) ?: return@mapNotNull null
                TvArticleBlock(
                    type = item.optString("type"),
                    text = text(item).take(100_000),
                    level = item.optInt("level"),
                    imageUrl = item.https("imageUrl") ?: item.https("url").takeIf { item.optString("type") == "image" },
                    mediaUrl = item.https("url").takeIf { item.optString("type") in setOf("video", "audio", "media") },
                    mediaKind = item.clean("mediaKind"),
                )
            },
        )
    }

    /**
     * Joins the block's own runs, the text of nested blocks and table rows with newlines; cells in
     * a row are joined with " | ". If everything is blank, the caption is returned instead.
     */
    private fun text(block: JSONObject, depth: Int = 0): String {
        // Stops the recursion past twelve nested levels so that very deep input cannot overflow
        // the stack.
        if (depth > 12) return ""
        val runs = block.optJSONArray("runs")
        val own = (0 until (runs?.length() ?: 0)).joinToString("") { runs?.optJSONObject(it)?.optString("text").orEmpty() }
        val nested = block.optJSONArray("blocks")
        val nestedTexts = (0 until (nested?.length() ?: 0)).mapNotNull { nested?.optJSONObject(it) }
            .map { text(it, depth + 1) }
        val rows = block.optJSONArray("rows")
        val rowTexts = (0 until (rows?.length() ?: 0)).mapNotNull { rows?.optJSONObject(it)?.optJSONArray("cells") }
            .map { cells ->
                (0 until cells.length()).mapNotNull { cells.optJSONObject(it) }
                    .joinToString(" | ") { text(it, depth + 1) }
            }
        return (listOf(own) + nestedTexts + rowTexts).filter { it.isNotBlank() }.joinToString("\n").ifBlank {
            block.optString("caption")
        }
    }

    /**
     * Treats the literal string "null" as missing, as well as blank values.
     */
    private fun JSONObject.clean(key: String) = optString(key).trim().takeIf { it.isNotBlank() && it != "null" }
    private fun JSONObject.https(key: String) = clean(key)?.takeIf {
        // A string that fails to parse as a URI counts as rejected instead of throwing.
        runCatching { URI(it).let { uri -> uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null } }
            .getOrDefault(false)
    }
}
