/*
 * Checks the player settings kept by TvPlaybackProgressStore: autoplay of the next item and
 * subtitles default to on and speed to 1, and all three persist into a new store built on the same
 * context. parseTvPlaybackSpeed maps any text outside the allowed speed list, including null and
 * empty, back to 1.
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
class PlayerPreferencesTest {
    private val store = TvPlaybackProgressStore(ApplicationProvider.getApplicationContext())

    @Test
    fun preferencesDefaultOnAndPersist() {
        assertTrue(store.autoplayNext())
        assertTrue(store.subtitles())
        assertEquals(1f, store.speed(), 0f)
        store.saveAutoplayNext(false)
        store.saveSubtitles(false)
        assertTrue(store.saveSpeed(1.25f))
        val reopened = TvPlaybackProgressStore(ApplicationProvider.getApplicationContext())
        assertFalse(reopened.autoplayNext())
        assertFalse(reopened.subtitles())
        assertEquals(1.25f, reopened.speed(), 0f)
        // Only listed speeds are stored; whole speeds survive the text round trip.
        assertFalse(store.saveSpeed(1.3f))
        assertEquals(1.25f, store.speed(), 0f)
        assertTrue(store.saveSpeed(2f))
        assertEquals(2f, store.speed(), 0f)
    }

    @Test
    fun speedTextOutsideTheListReadsAsNormal() {
        assertEquals(1.75f, parseTvPlaybackSpeed("1.75"), 0f)
        // The input text is used as the assertion message, so a failure names which value was not
        // read as 1.
        listOf(null, "", "3", "1.3", "fast").forEach { assertEquals(it, 1f, parseTvPlaybackSpeed(it), 0f) }
    }
}
