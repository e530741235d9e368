/*
 * Extracts the chapters of one media file from a JSON document, returning an empty list when the
 * kind differs or no item has that fileId.
 */
package ru.dorvolia.tv.data

import org.json.JSONObject

object TvChapterJson {
    fun read(data: JSONObject, kind: String, fileId: Long): List<TvMediaChapter> {
        if (data.optString("kind") != kind) return emptyList()
        val items = data.optJSONArray("items") ?: return emptyList()
        val record = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.find { it.optLong("fileId") == fileId }
        val chapters = record?.optJSONArray("chapters") ?: return emptyList()
        // At most 1,000 entries are checked, and each needs a trimmed non-empty title and a finite
        // start of 0 to 31,536,000 seconds, stored as ms (12.5 s gives 12500). On duplicate starts
        // the first is kept, then the list is sorted ascending.
        return (0 until chapters.length().coerceAtMost(1_000)).mapNotNull { index ->
            val item = chapters.optJSONObject(index)
            val start = item?.optDouble("startSeconds", Double.NaN)
            val title = item?.optString("title").orEmpty().trim().takeIf { it.isNotEmpty() }
            // Chapters must start within one year (in seconds) of the media start.
            if (item == null || start == null || title == null || !start.isFinite() || start < 0.0 || start > 31_536_000.0) {
                null
            } else TvMediaChapter((start * 1_000.0).toLong(), title.take(300), item.optString("description").take(1_000))
        }.distinctBy { it.startMs }.sortedBy { it.startMs }
    }
}
