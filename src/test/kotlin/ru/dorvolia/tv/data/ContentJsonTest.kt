/*
 * Checks TvContentJson and TvChapterJson against literal JSON. Blog pages keep only article links
 * on the site, articles flatten their blocks into text, and chapters are picked for one file and
 * one media kind. fallback is the listing card an article is read against; its fields fill
 * whatever the article body leaves out.
 */
package ru.dorvolia.tv.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentJsonTest {
    private val fallback = TvBlogCard(123, "Из списка", "Автор", null, "https://site.example/blog/slug")

    @Test
    fun blogPageKeepsOnlySiteArticles() {
        val page = TvContentJson.page(JSONObject(
            """{"items":[
              {"id":"blog:123","title":"Статья","webUrl":"https://site.example/blog/slug/","imageUrl":"https://img.example/a.jpg"},
              {"id":5,"title":"Заметка","href":"/article/other","imageUrl":"http://img.example/b.jpg"},
              {"id":6,"title":"Чужая","webUrl":"https://other.example/blog/x"},
              {"id":7,"title":"Раздел","href":"/blog/a/b"}],
            "hasMore":true,"nextOffset":24}""",
        ))
        // The blog: prefix is stripped from an id, a relative href is resolved against the site,
        // and trailing slashes are cut. The off-site link, the deeper /blog/a/b path and the http
        // image are all dropped.
        assertEquals(
            listOf(
                TvBlogCard(123, "Статья", null, "https://img.example/a.jpg", "https://site.example/blog/slug"),
                TvBlogCard(5, "Заметка", null, null, "https://site.example/article/other"),
            ),
            page.items,
        )
        assertEquals(24, page.nextOffset)
        // An empty object throws.
        assertThrows(CinemaApiException::class.java) { TvContentJson.page(JSONObject("{}")) }
    }

    @Test
    fun articleBlocks() {
        val article = TvContentJson.article(JSONObject(
            """{"title":"Заголовок","blocks":[
              {"type":"heading","level":2,"runs":[{"text":"Привет, "},{"text":"мир"}]},
              {"type":"image","url":"https://img.example/p.jpg","caption":"Подпись"},
              {"type":"audio","url":"https://cdn.example/a.mp3","mediaKind":"audio"},
              {"type":"list","blocks":[{"runs":[{"text":"один"}]},{"runs":[{"text":"два"}]}]},
              {"type":"table","rows":[{"cells":[{"runs":[{"text":"a"}]},{"runs":[{"text":"b"}]}]}]}]}""",
        ), fallback)
        // The article's own title replaces the card's; every other field comes from fallback.
        assertEquals(fallback.copy(title = "Заголовок"), article.card)
        // Runs are joined with no separator, list items by line breaks and table cells by " | ".
        // An image's caption becomes its block text, and an audio block's text is empty.
        assertEquals(
            listOf(
                TvArticleBlock("heading", "Привет, мир", level = 2),
                TvArticleBlock("image", "Подпись", imageUrl = "https://img.example/p.jpg"),
                TvArticleBlock("audio", "", mediaUrl = "https://cdn.example/a.mp3", mediaKind = "audio"),
                TvArticleBlock("list", "один\nдва"),
                TvArticleBlock("table", "a | b"),
            ),
            article.blocks,
        )
        // An article without blocks throws.
        assertThrows(CinemaApiException::class.java) { TvContentJson.article(JSONObject("""{"title":"x"}"""), fallback) }
    }

    @Test
    fun chaptersOfTheRequestedFileAndKind() {
        val data = JSONObject(
            """{"kind":"video","items":[
              {"fileId":102,"chapters":[{"startSeconds":0,"title":"Чужая"}]},
              {"fileId":101,"chapters":[{"startSeconds":120.5,"title":"Вторая","description":"Описание"},{"startSeconds":0,"title":" Первая "},
                {"startSeconds":120.5,"title":"Повтор"},{"startSeconds":-1,"title":"До начала"},{"startSeconds":40000000,"title":"Через год"},{"startSeconds":10,"title":" "}]}]}""",
        )
        // Only file 101 counts. Its chapters are sorted by start, and seconds become milliseconds
        // (120.5 s is 120_500). Titles are trimmed. The repeated start keeps the entry seen first,
        // and the negative start, the start at 40 000 000 s and the blank title are all dropped.
        assertEquals(
            listOf(TvMediaChapter(0, "Первая", ""), TvMediaChapter(120_500, "Вторая", "Описание")),
            TvChapterJson.read(data, "video", 101),
        )
        // The data's kind is video, so asking for audio gives nothing.
        assertTrue(TvChapterJson.read(data, "audio", 101).isEmpty())
    }
}
