// Stand-in replacement of the app's backend for the start and tests: cinema catalog, search, works, ratings, chapters.
package portal

import org.json.JSONObject
import portal.Data.card
import portal.Data.works
import portal.Portal.route

object Cinema {
    private val materials = listOf("lectures", "audiobooks", "music", "films")

    fun sorted(list: Collection<Work>, sort: String): List<Work> = when (sort) {
        "popular" -> list.sortedWith(compareByDescending<Work> { it.popularity("all") }.thenByDescending { it.id })
        "recommended" -> list.sortedWith(compareByDescending<Work> { Data.rating(it.id).getDouble("avg") }
            .thenByDescending { Data.rating(it.id).getInt("votes_count") }.thenByDescending { it.popularity("month") })
        else -> list.sortedWith(compareByDescending<Work> { it.date }.thenByDescending { it.id })
    }

    private fun typeFilter(type: String): (Work) -> Boolean = when (type) {
        "video" -> { w -> w.hasVideo }
        "audio" -> { w -> w.hasAudio }
        else -> { _ -> true }
    }

    private fun pageOf(list: List<Work>, call: Call, extra: JSONObject.() -> Unit = {}) = data(Data.page(list, call) { card(it) }.apply(extra))

    fun install() {
        route("GET", "/api/app/v1/cinema/home") { _ ->
            val all = works.values.filter { it.hasVideo || it.hasAudio }
            val ledger = Data.site.getJSONObject("fund").getJSONArray("ledger").objects()
            val income = ledger.filter { it.getString("type") == "donation" }.sumOf { it.getDouble("amount") }
            fun rail(id: String, title: String, list: List<Work>) = obj("id" to id, "title" to title, "items" to arr(list.take(12).map(::card)))
            data(obj("title" to "Онлайн-кинотеатр", "rails" to arr(listOf(
                rail("new", "Новинки", sorted(all, "new")),
                rail("popular", "Популярное за месяц", all.filter { it.popularity("month") > 0 }.sortedByDescending { it.popularity("month") }),
                rail("recommended", "Рекомендуем", sorted(all, "recommended")),
                rail("audiobooks", "Аудиокниги", sorted(all.filter { it.material == "audiobooks" }, "new")),
                rail("lectures", "Лекции", sorted(all.filter { it.material == "lectures" }, "new")),
                rail("music", "Музыка", sorted(all.filter { it.material == "music" }, "new")))),
                "stats" to obj("expensesCount" to ledger.count { it.getString("type") == "expense" },
                    "totalIncomeFormatted" to "%,.0f".format(java.util.Locale.forLanguageTag("ru-RU"), income),
                    "audiobookCount" to works.values.count { it.material == "audiobooks" }, "lectureCount" to works.values.count { it.material == "lectures" },
                    "articleCount" to Data.site.getJSONArray("articles").length())))
        }
        route("GET", "/api/app/v1/cinema/cards") { c ->
            val ids = c.q("ids").split(',').filter { it.isNotBlank() }.map { it.trim().toLongOrNull()?.takeIf { id -> id > 0 } ?: throw Fail(400, "Недопустимый список ids") }
            if (ids.isEmpty() || ids.size > 48) throw Fail(400, "Передайте от 1 до 48 ids")
            data(obj("items" to arr(ids.distinct().mapNotNull { works[it]?.let(::card) }), "hasMore" to false))
        }
        route("GET", "/api/app/v1/cinema/catalog") { c ->
            val kind = c.oneOf("kind", "all", listOf("all", "video", "audio") + materials)
            val sort = c.oneOf("sort", "new", listOf("new", "popular", "recommended", "date"))
            pageOf(sorted(works.values.filter { if (kind in materials) it.material == kind else typeFilter(kind)(it) }, sort), c)
        }
        route("GET", "/api/app/v1/cinema/discovery") { _ ->
            data(obj("categories" to arr(Data.categories.filter { Data.parents[it.key] == 0L }.map { Data.entry("category", it.key, it.value) }),
                "collections" to arr(Data.collections.map { Data.entry("collection", it.key, it.value) }),
                "authors" to arr(Data.authors.map { Data.entry("author", it.key, it.value) })))
        }
        route("GET", "/api/app/v1/media/catalog") { _ ->
            fun tree(id: Long): JSONObject = obj("id" to id, "title" to Data.categories.getValue(id).getString("title"), "slug" to Data.categories.getValue(id).getString("slug"),
                "children" to arr(Data.parents.filter { it.value == id }.keys.sorted().map(::tree)))
            data(obj("categories" to arr(Data.parents.filter { it.value == 0L }.keys.sorted().map(::tree))))
        }
        route("GET", "/api/app/v1/media/categories/resolve") { c ->
            val slug = c.q("slug")
            val id = Data.categories.entries.firstOrNull { it.value.getString("slug") == slug }?.key ?: throw Fail(404, "Раздел не найден")
            data(obj("id" to id, "slug" to slug))
        }
        route("GET", "/api/app/v1/media/categories/{id}") { c ->
            val id = c.id(); val category = Data.categories[id] ?: throw Fail(404, "Раздел не найден")
            val sort = c.oneOf("sort", "new", listOf("new", "popular", "date", "recommended"))
            val material = c.oneOf("material", "all", listOf("all") + materials)
            val type = c.oneOf("type", "all", listOf("all", "video", "audio"))
            val ids = Data.subtree(id)
            val inCategory = works.values.filter { w -> w.categories.any { it in ids } && typeFilter(type)(w) }
            pageOf(sorted(inCategory.filter { material == "all" || it.material == material }, sort), c) {
                put("category", obj("id" to id, "title" to category.getString("title"), "description" to category.optString("description").ifEmpty { null }))
                put("children", arr(Data.parents.filter { it.value == id }.keys.sorted().map { obj("id" to it, "title" to Data.categories.getValue(it).getString("title")) }))
                put("materialCounts", obj("all" to inCategory.size, *materials.map { m -> m to inCategory.count { it.material == m } }.toTypedArray()))
            }
        }
        route("GET", "/api/app/v1/cinema/browse/{type}/{id}") { c ->
            val id = c.id(1)
            val (source, list) = when (c.params[0]) {
                "collection" -> Data.collections[id] to works.values.filter { id in it.collections }
                "author" -> Data.authors[id] to works.values.filter { it.author == id }
                "category" -> Data.categories[id] to works.values.filter { w -> w.categories.any { it in Data.subtree(id) } }
                else -> null to emptyList()
            }
            source ?: throw Fail(404, "Раздел не найден")
            pageOf(sorted(list, c.oneOf("sort", "new", listOf("new", "popular", "date", "recommended"))), c) {
                put("title", source.optString("title").ifEmpty { source.optString("name") }); put("description", source.optString("description").ifEmpty { null })
            }
        }
        route("GET", "/api/app/v1/media/collections/{slug}") { c ->
            val (id, collection) = Data.collections.entries.firstOrNull { it.value.getString("slug") == c.params[0] }?.toPair() ?: throw Fail(404, "Подборка не найдена")
            pageOf(sorted(works.values.filter { id in it.collections }, c.oneOf("sort", "date", listOf("date", "new", "popular", "recommended"))), c) {
                put("title", collection.getString("title")); put("description", collection.optString("description").ifEmpty { null })
            }
        }
        route("GET", "/api/app/v1/media/items") { c ->
            val type = c.oneOf("type", "all", listOf("all", "video", "audio"))
            val material = c.oneOf("material", "all", listOf("all") + materials)
            pageOf(sorted(works.values.filter { typeFilter(type)(it) && (material == "all" || it.material == material) }, c.oneOf("sort", "new", listOf("new", "date", "popular", "recommended"))), c)
        }
        route("GET", "/api/app/v1/media/popular") { c ->
            val period = c.oneOf("period", "month", listOf("day", "week", "month", "year", "all"))
            pageOf(works.values.filter { it.popularity(period) > 0 }.sortedWith(compareByDescending<Work> { it.popularity(period) }.thenByDescending { it.id }), c) {
                put("title", "Популярное"); put("period", period)
            }
        }
        route("GET", "/api/app/v1/search/cinema") { c ->
            val needle = c.q("q").lowercase()
            val kind = c.oneOf("kind", "all", listOf("all", "video", "audio"))
            val found = if (needle.isEmpty()) emptyList() else works.values.filter { w ->
                typeFilter(kind)(w) && (w.title.lowercase().contains(needle) || Data.authorName(w).orEmpty().lowercase().contains(needle))
            }.sortedWith(compareBy<Work> { !it.title.lowercase().contains(needle) }.thenByDescending { it.popularity("all") })
            pageOf(found, c)
        }
        route("GET", "/api/app/v1/search/suggest") { c ->
            val needle = c.q("q").lowercase()
            val limit = c.int("limit", 10, 1..50)
            val authors = if (needle.isEmpty()) emptyList() else Data.authors.filter { it.value.getString("name").lowercase().contains(needle) }.entries.take(limit)
            data(obj("results" to arr(authors.map { (id, a) ->
                obj("title" to a.getString("name"), "thumbUrl" to Data.poster("author-$id"), "target" to obj("kind" to "author", "authorId" to id))
            })))
        }
        route("GET", "/api/app/v1/works/{id}") { c -> json(Data.work(works[c.id()] ?: throw Fail(404, "Материал не найден или больше не доступен."))) }
        route("GET", "/api/works/{id}/rating") { c -> json(Data.rating(c.id())) }
        route("POST", "/api/works/{id}/vote") { c ->
            val list = Data.votes[c.id()] ?: throw Fail(404, "Материал не найден", plain = true)
            val value = c.body.opt("rating").toString().toIntOrNull()?.takeIf { it in 1..5 } ?: throw Fail(400, "Оценка должна быть от 1 до 5", plain = true)
            synchronized(list) { list += value }
            json(Data.rating(c.id()))
        }
        route("GET", "/api/app/v1/media/chapters") { c ->
            val kind = c.oneOf("kind", "", listOf("audio", "video"))
            val ids = c.q("ids").split(',').mapNotNull { it.trim().toLongOrNull() }
            data(obj("kind" to kind, "items" to arr(ids.mapNotNull { Data.files[it] }.filter { it.second.kind == kind }.map { (_, t) ->
                obj("fileId" to t.fileId, "chapters" to arr(t.chapters?.let { a -> (0 until a.length()).map { a.getJSONArray(it) } }.orEmpty().map { ch ->
                    obj("startSeconds" to ch.getDouble(0), "title" to ch.getString(1), "description" to ch.optString(2))
                }))
            })))
        }
    }
}
