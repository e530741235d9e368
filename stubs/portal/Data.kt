// Stand-in replacement of the app's backend for the start and tests: sample data (stubs/portal/data) and its JSON views.
package portal

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Track(val fileId: Long, val kind: String, val title: String, val seconds: Int, val section: String?, val subs: List<String>, val chapters: JSONArray?)

class Work(val json: JSONObject, val tracks: List<Track>) {
    val id = json.getLong("id")
    val title: String = json.getString("title")
    val author = json.getLong("author")
    val material: String = json.getString("material")
    val date: String = json.getString("date")
    val categories = json.getJSONArray("categories").let { a -> (0 until a.length()).map { a.getLong(it) } }
    val collections = json.getJSONArray("collections").let { a -> (0 until a.length()).map { a.getLong(it) } }
    val hasVideo = tracks.any { it.kind == "video" }
    val hasAudio = tracks.any { it.kind == "audio" }
    fun popularity(period: String) = json.getJSONObject("popularity").optLong(period)
}

object Data {
    lateinit var base: String
    lateinit var catalog: JSONObject
    lateinit var site: JSONObject
    val works = LinkedHashMap<Long, Work>()
    val authors = LinkedHashMap<Long, JSONObject>()
    val collections = LinkedHashMap<Long, JSONObject>()
    /** Every category of the tree by id, with its parent id (0 for the roots). */
    val categories = LinkedHashMap<Long, JSONObject>()
    val parents = HashMap<Long, Long>()
    val files = HashMap<Long, Pair<Work, Track>>()
    /** Poster key (`work-101`, `photo-9001-0`, …) → colour; posters are drawn from these. */
    val colors = HashMap<String, String>()
    /** Votes per work; the average is computed from them on every read. */
    val votes = ConcurrentHashMap<Long, MutableList<Int>>()

    fun load(base: String) {
        this.base = base
        val dir = File(Portal.root, "stubs/portal/data")
        catalog = JSONObject(File(dir, "catalog.json").readText())
        site = JSONObject(File(dir, "site.json").readText())
        catalog.getJSONArray("authors").objects().forEach { authors[it.getLong("id")] = it; colors["author-${it.getLong("id")}"] = it.getString("color") }
        catalog.getJSONArray("collections").objects().forEach { collections[it.getLong("id")] = it; colors["collection-${it.getLong("id")}"] = it.getString("color") }
        walk(catalog.getJSONArray("categories"), 0)
        catalog.getJSONArray("works").objects().forEach { json ->
            val tracks = json.getJSONArray("tracks").objects().map { t ->
                Track(t.getLong("file"), t.getString("kind"), t.getString("title"), t.getInt("seconds"), t.optString("section").ifEmpty { null },
                    t.optJSONArray("subs")?.strings().orEmpty(), t.optJSONArray("chapters"))
            }
            val work = Work(json, tracks)
            works[work.id] = work; colors["work-${work.id}"] = json.getString("color")
            tracks.forEach { files[it.fileId] = work to it }
            votes[work.id] = json.getJSONArray("votes").let { a -> (0 until a.length()).map { a.getInt(it) }.toMutableList() }
        }
        site.getJSONArray("articles").objects().forEach { a ->
            val id = a.getLong("id"); colors["article-$id"] = a.getString("color")
            a.getJSONArray("blocks").objects().forEachIndexed { i, b -> if (b.has("color")) colors["block-$id-$i"] = b.getString("color") }
        }
        site.getJSONObject("fund").getJSONArray("campaigns").objects().forEach { c ->
            val id = c.getLong("id"); colors["campaign-$id"] = c.getString("color")
            c.getJSONArray("photos").strings().forEachIndexed { i, color -> colors["photo-$id-$i"] = color }
        }
    }

    private fun walk(items: JSONArray?, parent: Long) {
        items?.objects()?.forEach { item ->
            val id = item.getLong("id"); categories[id] = item; parents[id] = parent; colors["category-$id"] = item.getString("color")
            walk(item.optJSONArray("children"), id)
        }
    }

    fun poster(key: String) = "$base/files/poster/$key.png"
    fun media(track: Track, quality: String? = null) = "$base/files/${track.kind}/${track.fileId}.wav" + (quality?.let { "?q=$it" } ?: "")
    fun authorName(work: Work) = authors[work.author]?.getString("name")

    /** Ids of a category and all its descendants. */
    fun subtree(id: Long): Set<Long> = setOf(id) + parents.filter { it.value == id }.keys.flatMap { subtree(it) }

    fun rating(id: Long): JSONObject {
        val list = votes[id] ?: throw Fail(404, "Материал не найден")
        val avg = synchronized(list) { if (list.isEmpty()) 0.0 else Math.round(list.average() * 100) / 100.0 }
        return obj("avg" to avg, "votes_count" to synchronized(list) { list.size })
    }

    /** Card shape shared with the app's card cache: `{id, title, subtitle?, imageUrl?, content:{hasVideo, hasAudio}}`. */
    fun card(work: Work) = obj("id" to work.id, "title" to work.title, "subtitle" to authorName(work), "imageUrl" to poster("work-${work.id}"),
        "content" to obj("hasVideo" to work.hasVideo, "hasAudio" to work.hasAudio))

    fun entry(kind: String, id: Long, json: JSONObject) = obj("id" to id, "title" to (json.optString("title").ifEmpty { json.optString("name") }),
        "description" to json.optString("description").ifEmpty { null }, "imageUrl" to poster("$kind-$id"))

    private fun duration(seconds: Int) = if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60) else "%d:%02d".format(seconds / 60, seconds % 60)

    fun work(work: Work): JSONObject {
        val sections = work.tracks.mapNotNull { it.section }.distinct()
        fun track(t: Track): JSONObject {
            val sources = if (t.kind == "video") listOf(obj("label" to "Высокое", "url" to media(t), "mimeType" to "audio/wav"), obj("label" to "Низкое", "url" to media(t, "low"), "mimeType" to "audio/wav"))
            else listOf(obj("label" to "Оригинал", "url" to media(t), "mimeType" to "audio/wav"))
            val subtitles = t.subs.map { lang -> obj("label" to (if (lang == "ru") "Русские" else if (lang == "en") "English" else lang), "language" to lang, "url" to "$base/files/subs/${t.fileId}.$lang.vtt") }
            val section = t.section?.let { "section-${sections.indexOf(it) + 1}" }
            return obj("id" to "${t.kind}-${t.fileId}", "fileId" to t.fileId, "title" to t.title, "duration" to duration(t.seconds),
                "playbackUrl" to media(t), "adaptive" to null, "mimeType" to "audio/wav", "sources" to arr(sources), "subtitles" to arr(subtitles),
                "sectionId" to section, "sectionTitle" to t.section)
        }
        val author = authors[work.author]
        return obj("id" to work.id, "title" to work.title, "author" to author?.let { entry("author", work.author, it) }, "imageUrl" to poster("work-${work.id}"),
            "description" to work.json.optString("description").ifEmpty { null },
            "categories" to arr(work.categories.mapNotNull { id -> categories[id]?.let { entry("category", id, it) } }),
            "audio" to arr(work.tracks.filter { it.kind == "audio" }.map(::track)),
            "video" to arr(work.tracks.filter { it.kind == "video" }.map(::track)),
            "related" to arr(work.json.getJSONArray("related").let { a -> (0 until a.length()).mapNotNull { works[a.getLong(it)]?.let(::card) } }),
            "sections" to arr(sections.mapIndexed { i, title -> obj("id" to "section-${i + 1}", "title" to title, "level" to 0, "type" to "part", "children" to JSONArray()) }))
    }

    /** A page of `items` from [offset] with [limit]: `{items, hasMore, nextOffset}`. */
    fun <T> page(all: List<T>, call: Call, defaultLimit: Int = 30, view: (T) -> JSONObject): JSONObject {
        val offset = call.int("offset", 0, 0..Int.MAX_VALUE)
        val limit = call.int("limit", defaultLimit, 1..100)
        val slice = all.drop(offset).take(limit)
        val more = offset.toLong() + limit < all.size
        return obj("items" to arr(slice.map(view)), "hasMore" to more, "nextOffset" to if (more) offset + limit else JSONObject.NULL, "total" to all.size)
    }
}
