package ru.dorvolia.tv.ui

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Decoded posters kept in memory, so a card that scrolls back into view shows its poster at once.
 * The budget is counted in bytes: an eighth of the heap, since posters are up to 1200 px.
 */
internal class PosterCache {
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun get(url: String): Bitmap? = cache.get(url)

    fun put(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }
}
