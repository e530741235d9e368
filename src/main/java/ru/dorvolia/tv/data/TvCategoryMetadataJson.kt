/*
 * Builds category metadata from JSON: each child object with a positive id becomes a CATEGORY
 * discovery entry, and counts are read for four fixed keys, with missing or negative values
 * becoming 0.
 */
package ru.dorvolia.tv.data

import org.json.JSONObject

fun tvCategoryMetadata(data: JSONObject) = TvCategoryMetadata(
    data.optJSONArray("children")?.let { children ->
        (0 until children.length()).mapNotNull { children.optJSONObject(it) }.mapNotNull { item ->
            item.optLong("id").takeIf { it > 0 }?.let { id ->
                CinemaDiscoveryEntry(id, CinemaBrowseType.CATEGORY, item.optString("title"), null, null)
            }
        }
    }.orEmpty(),
    listOf("all", "lectures", "audiobooks", "music").associateWith { key ->
        data.optJSONObject("materialCounts")?.optInt(key)?.coerceAtLeast(0) ?: 0
    }
)
