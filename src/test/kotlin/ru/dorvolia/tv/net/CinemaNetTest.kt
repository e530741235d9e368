/*
 * Checks CinemaApi and CinemaLibraryRepository against the server from Portal.start(). It covers
 * the home feed, sections, the catalog, discovery and the category tree, browsing by category,
 * collection or author, search, work pages, rating, chapters and card refresh. Failures arrive as
 * AppApiException with a kind, an HTTP status and the server's message. Asking for the
 * TvSection.SETTINGS section throws CinemaApiException instead.
 */
package ru.dorvolia.tv.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.Portal
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.AppApiErrorKind
import ru.dorvolia.tv.data.AppApiException
import ru.dorvolia.tv.data.CinemaApi
import ru.dorvolia.tv.data.CinemaApiException
import ru.dorvolia.tv.data.CinemaBrowseType
import ru.dorvolia.tv.data.CinemaDiscoveryEntry
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvSection

/** The cinema jobs (home, sections, catalog, browse, search, work, rating, chapters, cards) against the portal replacement. */
@RunWith(RobolectricTestRunner::class)
class CinemaNetTest {
    private val client = AppApiClient(Portal.start())
    private val repository = CinemaLibraryRepository(client)

    /**
     * Wraps assertThrows so each test can read kind, status and message off the returned
     * exception.
     */
    private fun failure(call: () -> Unit): AppApiException = assertThrows(AppApiException::class.java) { call() }

    @Test
    fun homeFeedHasRailsAndStatsWithoutEmptyWorks() {
        val home = CinemaApi(client).loadHome()
        // The rails come back in this fixed order, and none may be empty or contain work 501.
        assertEquals(listOf("new", "popular", "recommended", "audiobooks", "lectures", "music"), home.rails.map { it.id })
        assertTrue(home.rails.all { rail -> rail.items.isNotEmpty() && rail.items.none { it.id == 501L } })
        assertEquals(3, home.stats?.audiobookCount)
    }

    @Test
    fun sectionsKeepOnlyPlayableCards() {
        assertEquals(setOf(101L, 102L, 103L), repository.section(TvSection.MADE, 0).items.map { it.id }.toSet())
        // Work 501 of the lectures collection has no recordings and is dropped.
        assertEquals(setOf(201L, 202L, 203L), repository.section(TvSection.LECTURES, 0).items.map { it.id }.toSet())
        // The third argument picks an ordering or period within the section, "popular" here and
        // "week" for POPULAR.
        assertEquals(setOf(301L, 302L, 303L), repository.section(TvSection.MUSIC, 0, "popular").items.map { it.id }.toSet())
        assertTrue(repository.section(TvSection.POPULAR, 0, "week").items.isNotEmpty())
        val start = repository.section(TvSection.START, 0)
        assertEquals("С чего начать", start.title)
        // START gathers works from several sections under its own title.
        assertEquals(setOf(101L, 103L, 201L, 203L, 302L, 401L), start.items.map { it.id }.toSet())
        assertThrows(CinemaApiException::class.java) { repository.section(TvSection.SETTINGS, 0) }
    }

    @Test
    fun catalogDiscoveryAndCategoryTree() {
        val films = repository.catalog("films", "popular", 0)
        assertEquals(setOf(401L, 402L), films.items.map { it.id }.toSet())
        // This page already holds every film, so there is no next offset.
        assertNull(films.nextOffset)
        val bad = failure { repository.catalog("nope", "new", 0) }
        // An unknown kind is a RESPONSE error carrying the server's message, not NOT_FOUND.
        assertEquals(AppApiErrorKind.RESPONSE, bad.kind)
        assertEquals("Недопустимое значение параметра kind", bad.message)

        val discovery = repository.discovery()
        assertEquals(listOf(10L, 20L, 30L, 40L), discovery.categories.map { it.id })
        assertEquals(3, discovery.collections.size)
        assertEquals("Пётр Лазарев", discovery.authors.single { it.id == 2L }.title)
        val tree = repository.categories()
        // The tree is flattened into one list of 10 entries, with each title indented by one
        // ideographic space per level: a child of a top category gets one, a grandchild such as 33
        // gets two.
        assertEquals(10, tree.size)
        assertEquals("　Новичкам", tree[1].title)
        assertEquals("　　Астрономия", tree.single { it.id == 33L }.title)
    }

    @Test
    fun browseCategoryWithFiltersCollectionAndAuthor() {
        // The last two arguments narrow the category to popular audiobooks, leaving 101 and 103,
        // while the category's material counts stay unfiltered: 6 in all, 2 of them audiobooks.
        val start = repository.browse(CinemaDiscoveryEntry(10, CinemaBrowseType.CATEGORY, "?", null, null), 0, "popular", "audiobooks")
        assertEquals(setOf(101L, 103L), start.items.map { it.id }.toSet())
        // The "?" title given in the entry is replaced by the title the server returns.
        assertEquals("С чего начать", start.title)
        assertEquals("Лучшее для первого знакомства", start.description)
        assertEquals(listOf(11L), start.category?.children?.map { it.id })
        assertEquals(6, start.category?.materials?.get("all"))
        assertEquals(2, start.category?.materials?.get("audiobooks"))
        val weekend = repository.browse(CinemaDiscoveryEntry(3, CinemaBrowseType.COLLECTION, "?", null, null), 0)
        assertEquals(setOf(101L, 103L, 202L, 301L, 401L), weekend.items.map { it.id }.toSet())
        assertEquals("На выходные", weekend.title)
        // Unlike the lectures section, browsing this author returns work 501 as well.
        assertEquals(setOf(201L, 202L, 203L, 501L), repository.browse(CinemaDiscoveryEntry(2, CinemaBrowseType.AUTHOR, "?", null, null), 0).items.map { it.id }.toSet())
        val missing = failure { repository.browse(CinemaDiscoveryEntry(999, CinemaBrowseType.CATEGORY, "?", null, null), 0) }
        assertEquals(AppApiErrorKind.NOT_FOUND, missing.kind)
        assertEquals("Раздел не найден", missing.message)
    }

    @Test
    fun searchFindsWorksAndAuthors() {
        val all = repository.search("Северова", "all", 0)
        assertEquals(setOf(101L, 102L, 103L), all.items.map { it.id }.toSet())
        assertEquals(listOf(1L), all.authors.map { it.id })
        assertFalse(all.authorsUnavailable)
        // A space in the query must survive the form encoding.
        val audio = repository.search("тихий дом", "audio", 0)
        assertEquals(listOf(101L), audio.items.map { it.id })
        assertTrue(audio.authors.isEmpty())
        // The "authors" mode returns authors only, and the lower-case query still matches the
        // capitalised name.
        val authors = repository.search("анна", "authors", 0)
        assertTrue(authors.items.isEmpty())
        assertEquals(listOf("Анна Северова"), authors.authors.map { it.title })
    }

    @Test
    fun workPageCarriesPlayableTracksAndMissingWorkIsNotFound() {
        val work = repository.work(201)
        assertEquals("Как читать летописи", work.title)
        assertEquals("Пётр Лазарев", work.author)
        assertEquals(2L, work.authorEntry?.id)
        assertEquals(listOf(10L, 31L), work.categories.map { it.id })
        assertEquals(listOf(202L, 203L), work.related.map { it.id })
        // single() also asserts that the work has exactly one video track.
        val video = work.video.single()
        assertEquals(6011L, video.fileId)
        assertEquals(2, video.sources.size)
        assertTrue(video.sources.any { it.url == video.playbackUrl })
        assertEquals(listOf("ru", "en"), video.subtitles.map { it.language })
        assertEquals(listOf(6012L), work.audio.map { it.fileId })
        val missing = failure { repository.work(999) }
        assertEquals(AppApiErrorKind.NOT_FOUND, missing.kind)
        assertEquals(404, missing.status)
    }

    @Test
    fun ratingCountsAVoteAndRejectsBadOnes() {
        val before = repository.rating(102)
        val after = repository.vote(102, 4)
        // A vote adds one to the count, and the next rating read returns the same value as the
        // vote's answer.
        assertEquals(before.votes + 1, after.votes)
        assertEquals(after, repository.rating(102))
        // 9 is outside 1 to 5, so the server refuses it with a RESPONSE error.
        val bad = failure { repository.vote(102, 9) }
        assertEquals(AppApiErrorKind.RESPONSE, bad.kind)
        assertEquals("Оценка должна быть от 1 до 5", bad.message)
        assertEquals(AppApiErrorKind.NOT_FOUND, failure { repository.rating(999) }.kind)
    }

    @Test
    fun chaptersOfAFileOfTheAskedKind() {
        val chapters = repository.chapters("video", 6011)
        // Chapter starts come in milliseconds; asking for the audio chapters of video file 6011
        // gives an empty list rather than an error.
        assertEquals(listOf(0L, 4_000L, 8_000L), chapters.map { it.startMs })
        assertEquals("Вступление", chapters.first().title)
        assertTrue(repository.chapters("audio", 6011).isEmpty())
    }

    @Test
    fun cardsRefreshSkipsUnknownAndRepeatedIds() {
        // 0 and 999_999 match no work and the second 302 is a repeat, so two cards remain, in
        // first-seen order.
        val cards = repository.cards(listOf(302, 0, 101, 302, 999_999))
        assertEquals(listOf(302L, 101L), cards.map { it.id })
        assertNotNull(cards.first().imageUrl)
        assertTrue(cards.last().hasAudio)
    }
}
