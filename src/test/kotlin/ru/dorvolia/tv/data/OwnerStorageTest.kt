/*
 * Checks how TvPlaybackProgressStore hands local data from one owner to another. Playback
 * positions, saved cards and article positions recorded under the "guest" key are carried over by
 * switchOwner to a numeric account id. That account then has them queued in pendingSync, while
 * guest data itself is never queued. Switching to an id that is not a plain positive number
 * returns the store to guest with nothing left behind.
 */
package ru.dorvolia.tv.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OwnerStorageTest {
    private val store = TvPlaybackProgressStore(ApplicationProvider.getApplicationContext())
    private val track = CinemaTrack("t", "Трек", null, "https://cdn.example/1.mp4", null, null, 101)
    private val work = CinemaWork(1, "Фильм", null, null, null, emptyList(), emptyList(), listOf(track), emptyList())
    private val card = CinemaCard(1, "Фильм", null, null, hasVideo = true, hasAudio = false)
    private val article = TvBlogCard(null, "Статья", null, null, "https://site.example/blog/one")

    @Test
    fun guestDataMovesToTheAccountAndIsQueuedForUpload() {
        // Start index 0, position 120_000 ms of 600_000 ms, not finished; the store keeps whole
        // seconds, so the account later reads back 120.
        store.save(work, track, "video", 0, 120_000, 600_000, false)
        store.toggleSaved(card, watchLater = false)
        store.saveArticle(article, TvArticlePosition(2, 5, 0.5f, 1_000), "guest")
        assertNull("guest has nothing to upload", store.pendingSync("guest"))

        store.switchOwner("42")
        assertEquals("42", store.ownerKey)
        assertEquals(120L, store.position(1, track, "video")!!.timeSeconds)
        assertEquals(listOf("1"), store.saved().map { it.id })
        assertNotNull(store.articlePosition(article.url))
        // The upload payload keeps the moved data under a "data" object, and each of the three
        // kinds saved above must appear as its own key there.
        val data = store.pendingSync("42")!!.getJSONObject("data")
        listOf("dorvolia_file_positions", "dorvolia_saved_items", "media_favorites").forEach { assertTrue(it, data.has(it)) }

        // The guest store is left empty, and an id that is not a plain positive number means guest.
        store.switchOwner("007")
        assertEquals("guest", store.ownerKey)
        assertNull(store.position(1, track, "video"))
        assertTrue(store.saved().isEmpty())
        assertNull(store.articlePosition(article.url))
    }
}
