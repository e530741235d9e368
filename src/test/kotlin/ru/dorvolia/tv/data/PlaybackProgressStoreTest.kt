/*
 * Exercises the position side of TvPlaybackProgressStore. save records a place in a track, keyed
 * by the work, the track's file id and a kind string, and position and resumeMs turn it back into
 * a start point. queueResume picks which track of a work to continue. continueWorks and progress
 * build continue rows and per-work progress from the newest saved file of each work. Every test
 * uses its own work and file ids.
 */
package ru.dorvolia.tv.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackProgressStoreTest {
    private val store = TvPlaybackProgressStore(ApplicationProvider.getApplicationContext())

    /**
     * A null fileId gives a track that save refuses, which savesAndResumesPositions relies on.
     */
    private fun track(fileId: Long?) = CinemaTrack("t$fileId", "Трек $fileId", null, "https://cdn.example/$fileId.mp4", null, null, fileId)
    private fun work(id: Long, vararg tracks: CinemaTrack) =
        CinemaWork(id, "Произведение $id", null, "https://img.example/$id.jpg", null, emptyList(), emptyList(), tracks.toList(), emptyList())

    @Test
    fun savesAndResumesPositions() {
        val video = track(101)
        // 125_400 ms is stored as 125 whole seconds, so resuming starts at 125_000 ms rather than
        // the exact saved time.
        assertTrue(store.save(work(1, video), video, "video", 0, 125_400, 600_000, false))
        assertEquals(125L, store.position(1, video, "video")!!.timeSeconds)
        assertEquals(125_000L, store.position(1, video, "video")!!.resumeMs())
        // Audio shorter than 15 minutes starts over.
        val audio = track(201)
        store.save(work(2, audio), audio, "audio", 0, 300_000, 600_000, false)
        assertEquals(0L, store.position(2, audio, "audio")!!.resumeMs())
        // A write for another owner, or for a track without a file id, is refused.
        assertFalse(store.save(work(1, video), video, "video", 0, 500_000, 600_000, false, expectedOwner = "42"))
        assertFalse(store.save(work(1), track(null), "video", 0, 1_000, 600_000, false))
        assertEquals(125L, store.position(1, video, "video")!!.timeSeconds)
    }

    @Test
    fun resumeMsSkipsFinishedUnstartedAndOverflow() {
        // A stored 90 seconds resumes at 90 × 1000 = 90_000 ms; each copy below changes one field
        // to a case that must resume from 0, the last because multiplying Long.MAX_VALUE / 10
        // seconds by 1000 would not fit in a Long.
        val position = TvFilePosition(90, 600, false, true, 1, 1, "video")
        assertEquals(90_000L, position.resumeMs())
        assertEquals(0L, position.copy(finished = true).resumeMs())
        assertEquals(0L, position.copy(wasStarted = false).resumeMs())
        assertEquals(0L, position.copy(timeSeconds = Long.MAX_VALUE / 10).resumeMs())
    }

    @Test
    fun queueResumeSkipsIntroAndFinishedTracks() {
        val first = track(301)
        val second = track(302)
        val work = work(3, first, second)
        val tracks = listOf(first, second)
        // Only the second track, index 1, has a position, 50 s in, so queueResume answers 1.
        store.save(work, second, "video", 1, 50_000, 600_000, false)
        assertEquals(1, store.queueResume(3, tracks, "video"))
        // The current first track still in its intro falls back to the started second one.
        store.save(work, first, "video", 0, 3_000, 600_000, false)
        // Even though the first track now has the newer save, 3 s is too early to count, so the
        // answer stays index 1.
        assertEquals(1, store.queueResume(3, tracks, "video"))
        // With the second track finished at its full 600_000 ms, no track is worth resuming and
        // queueResume returns null.
        store.save(work, second, "video", 1, 600_000, 600_000, true)
        assertNull(store.queueResume(3, tracks, "video"))
    }

    @Test
    fun continueRowsAndProgressFollowNewestFile() {
        val a = track(401)
        store.save(work(4, a), a, "video", 0, 150_000, 600_000, false)
        val b1 = track(501)
        val b2 = track(502)
        store.save(work(5, b1, b2), b1, "video", 0, 100_000, 600_000, false)
        // The pause gives the two saves different timestamps, so b2 is unambiguously the newest
        // file of work 5.
        Thread.sleep(5)
        store.save(work(5, b1, b2), b2, "video", 1, 600_000, 600_000, true)
        // Work 5's newest file is finished, so only work 4 is offered to continue, and nothing was
        // saved under the "audio" kind.
        assertEquals(listOf(4L), store.continueWorks("video").map { it.first })
        assertTrue(store.continueWorks("audio").isEmpty())
        val progress = store.progress()
        // 150_000 of 600_000 ms is 25 percent; work 5 reports 100 percent and file 502 because its
        // newest save is the finished b2.
        assertEquals(25, progress.getValue(4).percent)
        assertEquals(100, progress.getValue(5).percent)
        assertEquals(502L, progress.getValue(5).fileId)
    }

    @Test
    fun cardCacheReadsBackSavedAndIncomingCards() {
        val video = track(601)
        // Saving a position also caches a card built from the work's title and image, with
        // hasVideo set and hasAudio not; cachedCards skips id 999, which has no cached card.
        store.save(work(6, video), video, "video", 0, 10_000, 600_000, false)
        assertEquals(
            listOf(CinemaCard(6, "Произведение 6", null, "https://img.example/6.jpg", hasVideo = true, hasAudio = false)),
            store.cachedCards(listOf(6, 999)),
        )
        val renamed = CinemaCard(6, "Новое имя", "Автор", null, hasVideo = false, hasAudio = true)
        // cacheCards for owner "42" is ignored because the store belongs to another owner, so the
        // old title stays; passing the current ownerKey replaces the whole card.
        store.cacheCards("42", listOf(renamed))
        assertEquals("Произведение 6", store.cachedCards(listOf(6)).single().title)
        store.cacheCards(store.ownerKey, listOf(renamed))
        assertEquals(listOf(renamed), store.cachedCards(listOf(6)))
    }
}
