/*
 * Checks small pure rules of the data layer: which poster URLs are accepted, the back-off between
 * sync retries, and how playback positions relate to chapters.
 */
package ru.dorvolia.tv.data

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun posterUrlsMustStayHttpsWithoutUserInfo() {
        assertEquals(URI("https://img.example/a.jpg"), PosterUrlPolicy.initial("https://img.example/a.jpg"))
        // Only https URLs with a host and no user info pass. Each rejected URL is named in its own
        // failure message.
        listOf("http://img.example/a.jpg", "https://user@img.example/a.jpg", "https:///a.jpg", "not a url")
            .forEach { assertNull(it, PosterUrlPolicy.initial(it)) }
        val current = URI("https://img.example/posters/a.jpg")
        // A redirect is trimmed and resolved against the current URL, so ../cdn/b.jpg from
        // /posters/a.jpg gives /cdn/b.jpg. An http target or a missing one gives null.
        assertEquals(URI("https://img.example/cdn/b.jpg"), PosterUrlPolicy.redirect(current, " ../cdn/b.jpg "))
        assertNull(PosterUrlPolicy.redirect(current, "http://img.example/b.jpg"))
        assertNull(PosterUrlPolicy.redirect(current, null))
    }

    @Test
    fun syncRetryDelayDoublesUpToFiveMinutes() {
        // The delay starts at 5 s and doubles per attempt, so attempt 5 gives 5_000 × 32 =
        // 160_000. Attempt 6 would give 320_000 and is held at 300_000, and attempt 50 still gives
        // 300_000.
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 160_000L, 300_000L, 300_000L), listOf(0, 1, 2, 5, 6, 50).map(::tvSyncRetryDelay))
    }

    @Test
    fun activeChapterAndSnapping() {
        val chapters = listOf(TvMediaChapter(10_000, "Начало", ""), TvMediaChapter(60_000, "Середина", ""), TvMediaChapter(201_000, "За концом", ""))
        // A position before the first chapter has no active chapter.
        assertNull(tvActiveChapter(chapters, 9_999))
        assertEquals("Середина", tvActiveChapter(chapters, 60_000)?.title)
        // 1.5 % of 200 s gives a 3 s snap window; positions are clamped to the media and a
        // chapter past the end is never a target.
        assertEquals(60_000L, tvSnapToChapter(62_500, 200_000, chapters))
        // 64 s lies 4 s past Середина, outside the 3 s window, so it is left as it is.
        assertEquals(64_000L, tvSnapToChapter(64_000, 200_000, chapters))
        assertEquals(0L, tvSnapToChapter(-5_000, 200_000, chapters))
        // 260 s is clamped to the 200 s end; the chapter at 201 s lies past the end and is not
        // snapped to.
        assertEquals(200_000L, tvSnapToChapter(260_000, 200_000, chapters))
    }
}
