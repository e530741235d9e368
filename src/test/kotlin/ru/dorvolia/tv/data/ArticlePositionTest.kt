/*
 * Exercises article positions in TvPlaybackProgressStore, backed by the test application context.
 * A position saved under a card's URL is read back by its path or by a full address. Stored
 * timestamps never move backwards. continueArticles lists only the articles still in progress.
 */
package ru.dorvolia.tv.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArticlePositionTest {
    private val store = TvPlaybackProgressStore(ApplicationProvider.getApplicationContext())

    private fun card(slug: String) = TvBlogCard(null, "Статья $slug", "Автор", null, "https://site.example/blog/$slug/")

    @Test
    fun savedPositionIsReadByCanonicalUrlAndStampsOnlyGrow() {
        store.saveArticle(card("one"), TvArticlePosition(3, 120, 0.4f, 1_000), "guest")
        assertEquals(TvArticlePosition(3, 120, 0.4f, 1_000), store.articlePosition("/blog/one"))
        // This save carries an older stamp (500) than the stored one (1_000), so the stored stamp
        // becomes 1_001. The lookup also matches through www and a trailing slash.
        store.saveArticle(card("one"), TvArticlePosition(4, 0, 0.5f, 500), "guest")
        assertEquals(1_001L, store.articlePosition("https://www.site.example/blog/one/")!!.updatedAt)
        // A save captured for another owner is dropped.
        store.saveArticle(card("two"), TvArticlePosition(1, 1, 0.1f, 2_000), "42")
        assertNull(store.articlePosition("/blog/two"))
    }

    @Test
    fun continueReadingSkipsFinishedAndUnstarted() {
        store.saveArticle(card("reading"), TvArticlePosition(2, 10, 0.3f, 1_000), "guest")
        store.saveArticle(card("newer"), TvArticlePosition(5, 0, 0.6f, 2_000), "guest")
        store.saveArticle(card("done"), TvArticlePosition(9, 0, 1f, 3_000), "guest")
        store.saveArticle(card("opened"), TvArticlePosition(0, 0, 0f, 4_000), "guest")
        // The fully read (1f) and the unstarted (0f) articles are left out. The rest come newest
        // stamp first, with URLs stripped of their trailing slash.
        val rows = store.continueArticles()
        assertEquals(listOf("https://site.example/blog/newer", "https://site.example/blog/reading"), rows.map { it.url })
        assertEquals("Статья newer", rows.first().title)
        assertEquals(0.6f, rows.first().progress!!, 0f)
    }
}
