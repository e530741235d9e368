/*
 * Checks CinemaJson, which maps cinema API objects to cards, pages, discovery tabs and works. Each
 * test feeds a literal JSONObject and compares the result, showing how ids, titles and links are
 * cleaned and which entries are dropped. When a required part is missing, CinemaApiException is
 * thrown rather than empty data returned.
 */
package ru.dorvolia.tv.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CinemaJsonTest {
    /**
     * A string id, a padded title, a literal "null" subtitle and an http image. The parsed card
     * keeps id 12 and the trimmed title, but has no subtitle and no image.
     */
    private val card = """{"id":"12","title":" Лекция ","subtitle":"null","imageUrl":"http://img.example/12.jpg","content":{"hasVideo":true}}"""

    @Test
    fun cardsAndPages() {
        assertEquals(CinemaCard(12, "Лекция", null, null, hasVideo = true, hasAudio = false), CinemaJson.card(JSONObject(card)))
        // A zero id yields no card.
        assertNull(CinemaJson.card(JSONObject("""{"id":0,"title":"Нет"}""")))
        // Entries that are not objects, or that lack an id, are skipped, leaving only card 12.
        val page = CinemaJson.page(JSONObject("""{"title":"Раздел","items":[$card,5,{"title":"без id"}],"pagination":{"hasMore":true,"nextOffset":30}}"""))
        assertEquals("Раздел", page.title)
        assertEquals(listOf(12L), page.items.map { it.id })
        assertEquals(30, page.nextOffset)
        // No next offset comes back for this body, though 30 is given and hasMore is false.
        assertNull(CinemaJson.page(JSONObject("""{"items":[],"hasMore":false,"nextOffset":30}""")).nextOffset)
        // A page without items throws.
        assertThrows(CinemaApiException::class.java) { CinemaJson.page(JSONObject("""{"hasMore":true}""")) }
    }

    @Test
    fun discoveryTabs() {
        // The image whose URL carries user info is dropped, and the author with a negative id is
        // skipped.
        val discovery = CinemaJson.discovery(JSONObject(
            """{"categories":[{"id":1,"title":"Богословие","imageUrl":"https://u:p@img.example/1.jpg"}],"authors":[{"id":2,"title":"Автор","description":"Лектор"},{"id":-1,"title":"x"}]}""",
        ))
        assertEquals(listOf(CinemaDiscoveryEntry(1, CinemaBrowseType.CATEGORY, "Богословие", null, null)), discovery.categories)
        assertTrue(discovery.collections.isEmpty())
        assertEquals(listOf(CinemaDiscoveryEntry(2, CinemaBrowseType.AUTHOR, "Автор", "Лектор", null)), discovery.authors)
    }

    @Test
    fun workWithTracks() {
        val work = CinemaJson.work(JSONObject(
            """{"data":{"id":7,"title":"Курс","author":{"id":3,"title":"Лектор"},"imageUrl":"https://img.example/7.jpg",
            "categories":[{"id":4,"title":"Курсы"}],"related":[$card],
            "audio":[
              {"id":"a","title":"Первая","playbackUrl":"https://cdn.example/1.mp3","mimeType":"audio/mpeg","fileId":101,"duration":"1:02:03"},
              {"id":"a","title":"Вторая","sources":[{"label":"HD","url":"https://cdn.example/2.m3u8","adaptive":"hls"}],
               "subtitles":[{"language":"ru","url":"https://cdn.example/2.srt"},{"url":"http://cdn.example/x.vtt"}]},
              {"title":"Без ссылки"},{"id":"b"}],
            "sections":[{"id":"s1","title":"Часть","children":[{"id":"s2","title":"Глава"}]}]}}""",
        ))
        assertEquals("Лектор", work.author)
        assertEquals(CinemaDiscoveryEntry(3, CinemaBrowseType.AUTHOR, "Лектор", null, null), work.authorEntry)
        assertEquals(listOf(4L), work.categories.map { it.id })
        assertEquals(listOf(12L), work.related.map { it.id })
        assertTrue(work.video.isEmpty())
        val (first, second, third) = work.audio
        // A repeated id, and a missing one, become audio: plus the track's index, so the second
        // entry is audio:1. The last entry has an id but no title and is dropped.
        assertEquals(listOf("a", "audio:1", "audio:2"), work.audio.map { it.id })
        // A playable track without listed sources plays its own link.
        assertEquals(listOf(CinemaSource("Оригинал", "https://cdn.example/1.mp3", "audio/mpeg", null)), first.sources)
        assertEquals(101L, first.fileId)
        assertEquals("1:02:03", first.duration)
        // With sources listed, the playback link is taken from the first of them.
        assertEquals("https://cdn.example/2.m3u8", second.playbackUrl)
        // Only the https subtitle is kept, and its language fills both of its first two fields.
        assertEquals(listOf(CinemaSubtitle("ru", "ru", "https://cdn.example/2.srt")), second.subtitles)
        // A track with no link stays in the list, but has no playback URL and no sources.
        assertNull(third.playbackUrl)
        assertTrue(third.sources.isEmpty())
        assertEquals(listOf("Глава"), work.sections.single().children.map { it.title })
        // Without the data wrapper, the work is rejected.
        assertThrows(CinemaApiException::class.java) { CinemaJson.work(JSONObject("""{"id":7}""")) }
    }
}
