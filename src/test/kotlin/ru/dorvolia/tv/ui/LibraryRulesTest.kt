/*
 * Checks the library's paging, its sort and filter arguments and the rating update against the
 * portal replacement started in this process. walk drives a CinemaLibraryState round by round, as
 * the library screen does, and each test compares its ids with a single whole-list load or with
 * fixed expected orders. The vote test reads the rating state before and after postCinemaRating.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.mutableStateOf
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.Portal
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.CinemaBrowseType
import ru.dorvolia.tv.data.CinemaDiscoveryEntry
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaRating
import ru.dorvolia.tv.data.TvSection

/** The rules the library jobs rest on: paging to the end, filters reaching the request, the rating update. */
@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    /**
     * Keeps the client's default page size of 30, so each sample list comes back in one page.
     */
    private val repository = CinemaLibraryRepository(AppApiClient(Portal.start()))
    // The sample lists are shorter than a page of 30, so the replacement is asked for pages of 2.
    private val paged = CinemaLibraryRepository(AppApiClient(Portal.start()) { url ->
        URL(url.toString().replace("limit=30", "limit=2")).openConnection() as HttpURLConnection
    })
    private val literature = CinemaDiscoveryEntry(20, CinemaBrowseType.CATEGORY, "Литература", null, null)

    /** Pages through [source] as the library does: each page from the offset the last one named, until none is. */
    private fun walk(source: CinemaLibrarySource, repository: CinemaLibraryRepository = paged): List<Long> = runBlocking {
        val state = CinemaLibraryState(source)
        val ids = mutableListOf<Long>()
        do {
            // Read before loading, because more() may move requestedOffset; the loop ends once
            // more() leaves it at this round's offset.
            val offset = state.requestedOffset
            val page = source.loadPage(repository, state)
            ids += page.items.map { it.id }
            state.nextOffset = page.nextOffset
            // Records which offset the page just merged came from, using the value read before the
            // load.
            state.loadedOffset = offset
            state.loading = false
            state.more()
        } while (state.requestedOffset != offset)
        ids
    }

    @Test fun pagingReachesTheEndOfEverySource() {
        listOf(
            CinemaLibrarySource.Section(TvSection.LECTURES),
            CinemaLibrarySource.Catalog("audio"),
            CinemaLibrarySource.Search("Лазарев"),
            CinemaLibrarySource.Browse(literature),
        ).forEach { source ->
            val whole = runBlocking { source.loadPage(repository, CinemaLibraryState(source)) }
            // A null nextOffset proves the one-shot load holds the whole list, so it can serve as
            // the reference for the two-item walk: gaps or repeats between pages would show as a
            // mismatch.
            assertEquals(null, whole.nextOffset)
            assertEquals(source.toString(), whole.items.map { it.id }, walk(source))
        }
    }

    @Test fun sortAndFiltersReachTheRequest() {
        assertEquals(listOf(101L, 102L, 103L), walk(CinemaLibrarySource.Browse(literature, "popular", "audiobooks"), repository))
        assertEquals(listOf(103L, 101L, 102L, 402L), walk(CinemaLibrarySource.Browse(literature), repository))
        assertEquals(201L, walk(CinemaLibrarySource.Catalog("video", "popular"), repository).first())
        assertEquals(201L, walk(CinemaLibrarySource.Section(TvSection.POPULAR, "all"), repository).first())
        assertEquals(401L, walk(CinemaLibrarySource.Section(TvSection.POPULAR, "week"), repository).first())
        assertEquals(listOf(201L, 202L), walk(CinemaLibrarySource.Search("Лазарев", "audio"), repository))
    }

    @Test fun aVoteShowsTheNewAverageAndAFailedOneKeepsTheOld() = runBlocking {
        val work = repository.work(302)
        val rating = mutableStateOf<CinemaRating?>(repository.rating(302))
        val votes = rating.value!!.votes
        postCinemaRating(repository, work, 4, rating)
        assertEquals(votes + 1, rating.value!!.votes)
        // The updated state must equal a fresh read from the portal, not just carry one more vote.
        assertEquals(repository.rating(302), rating.value)
        val kept = rating.value
        // The replacement knows no work 9999 and refuses the vote.
        postCinemaRating(repository, work.copy(id = 9999), 5, rating)
        // Same instance: the refused vote leaves the state untouched rather than copying it.
        assertSame(kept, rating.value)
    }
}
