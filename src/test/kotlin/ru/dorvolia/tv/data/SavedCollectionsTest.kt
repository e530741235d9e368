/*
 * Checks saving of media cards into two collections, keyed "media_favorites" and
 * "media_watch_later", chosen by the watchLater flag. toggleSaved adds a card when it is absent
 * and removes it when present. saved lists entries newest first with their collection key and id,
 * and removeSaved deletes one entry.
 */
package ru.dorvolia.tv.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedCollectionsTest {
    private val store = TvPlaybackProgressStore(ApplicationProvider.getApplicationContext())
    private val lecture = CinemaCard(5, "Лекция", "Лектор", "https://img.example/5.jpg", hasVideo = true, hasAudio = false)
    private val book = CinemaCard(6, "Книга", null, "http://img.example/6.jpg", hasVideo = false, hasAudio = true)

    @Test
    fun toggleAddsThenRemovesAndSavedListsNewestFirst() {
        store.toggleSaved(lecture, watchLater = false)
        // Separates the two saves in time so the newest-first order cannot tie.
        Thread.sleep(5)
        store.toggleSaved(book, watchLater = true)
        val saved = store.saved()
        // The book was saved to watch later after the lecture, so it comes first.
        assertEquals(listOf("media_watch_later" to "6", "media_favorites" to "5"), saved.map { it.key to it.id })
        // The card comes back as saved; a non-https poster is dropped.
        assertEquals(listOf(book.copy(imageUrl = null), lecture), saved.map { it.card() })
        assertTrue(store.collections.contains(store.ownerKey, "media_favorites", "5"))
        store.toggleSaved(lecture, watchLater = false)
        assertFalse(store.collections.contains(store.ownerKey, "media_favorites", "5"))
        // After the second toggle only the book remains, and removing that one entry empties the
        // list.
        store.removeSaved(store.saved().single())
        assertTrue(store.saved().isEmpty())
    }
}
