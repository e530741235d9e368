// Stand-in replacement of the app's backend for the start and tests: blog, site banner, fund (campaigns, quotes, payments), app updates.
package portal

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import portal.Portal.route

object Site {
    private val random = SecureRandom()
    private val articles get() = Data.site.getJSONArray("articles").objects().sortedByDescending { it.getString("date") }
    private val fund get() = Data.site.getJSONObject("fund")
    private val campaigns get() = fund.getJSONArray("campaigns").objects()
    private val ledger get() = fund.getJSONArray("ledger").objects()
    /** Payment links made so far: path → request. */
    val payments = java.util.concurrent.ConcurrentHashMap<String, JSONObject>()
    /** The served release file's bytes and SHA-256, read at start. */
    private var apk: Pair<ByteArray, String>? = null

    private fun articleUrl(a: JSONObject) = "https://site.example/${a.getString("kind")}/${a.getString("slug")}"
    private fun runs(text: String) = arr(listOf(obj("text" to text)))

    private fun block(article: Long, index: Int, b: JSONObject): JSONObject = when (val type = b.getString("type")) {
        "heading" -> obj("type" to type, "level" to b.optInt("level", 2), "runs" to runs(b.getString("text")))
        "image" -> obj("type" to type, "url" to Data.poster("block-$article-$index"), "caption" to b.optString("caption"))
        "audio", "video" -> {
            val (_, track) = Data.files[b.getLong("file")] ?: throw Fail(500, "Нет файла ${b.getLong("file")}")
            obj("type" to type, "url" to Data.media(track), "mediaKind" to track.kind, "caption" to b.optString("caption"), "title" to track.title)
        }
        "quote" -> obj("type" to type, "blocks" to arr(b.getJSONArray("blocks").objects().map { block(article, index, it) }))
        "table" -> obj("type" to type, "rows" to arr((0 until b.getJSONArray("rows").length()).map { r ->
            obj("cells" to arr(b.getJSONArray("rows").getJSONArray(r).strings().map { obj("type" to "paragraph", "runs" to runs(it)) }))
        }))
        else -> obj("type" to type, "runs" to runs(b.getString("text")))
    }

    private fun article(a: JSONObject): JSONObject {
        val id = a.getLong("id")
        return obj("id" to id, "title" to a.getString("title"), "author" to a.optString("author"), "date" to a.getString("date"),
            "imageUrl" to Data.poster("article-$id"), "webUrl" to articleUrl(a),
            "blocks" to arr(a.getJSONArray("blocks").objects().mapIndexed { i, b -> block(id, i, b) }))
    }

    private fun collected(id: Long, c: JSONObject) = c.getDouble("collectedBase") +
        ledger.filter { it.getString("type") == "donation" && it.optLong("recipient") == id }.sumOf { it.getDouble("amount") }

    private fun financial(c: JSONObject): JSONObject {
        val need = c.getDouble("need"); val got = collected(c.getLong("id"), c)
        return obj("need" to need, "collected" to got, "submitted" to c.getDouble("submitted"), "remaining" to (need - got).coerceAtLeast(0.0),
            "progressPercent" to if (need > 0) (got * 100 / need).toInt().coerceIn(0, 100) else 0)
    }

    private fun campaignItem(c: JSONObject): JSONObject {
        val id = c.getLong("id")
        return obj("id" to id.toString(), "title" to c.getString("title"), "subtitle" to c.optString("subtitle"), "summary" to c.optString("summary"),
            "imageUrl" to Data.poster("campaign-$id"), "region" to c.optString("region"), "financial" to financial(c),
            "donation" to obj("available" to (c.getString("status") == "active")), "urgency" to c.optString("urgency").ifEmpty { null }?.let { obj("label" to it) })
    }

    private fun campaignDetail(c: JSONObject): JSONObject {
        val id = c.getLong("id")
        return campaignItem(c).apply {
            remove("imageUrl"); remove("summary")
            put("media", obj("coverUrl" to Data.poster("campaign-$id"), "gallery" to arr(c.getJSONArray("photos").strings().indices.map { obj("url" to Data.poster("photo-$id-$it")) })))
            put("story", obj("summaryText" to c.optString("summary"), "bodyText" to c.optString("body")))
            put("program", obj("title" to c.optString("program")))
            put("status", obj("isActive" to (c.getString("status") == "active"), "code" to c.getString("status")))
            put("documents", arr(c.getJSONArray("documents").strings().mapIndexed { i, title -> obj("title" to title, "url" to "${Data.base}/files/docs/$id-$i.html") }))
        }
    }

    fun document(name: String): String? {
        val (id, index) = name.split('-').map { it.toLongOrNull() ?: return null }.takeIf { it.size == 2 } ?: return null
        val c = campaigns.firstOrNull { it.getLong("id") == id } ?: return null
        val title = c.getJSONArray("documents").strings().getOrNull(index.toInt()) ?: return null
        return "<!doctype html><meta charset=utf-8><title>$title</title><h1>$title</h1><p>Документ к сбору «${c.getString("title")}».</p>"
    }

    private fun rub(value: BigDecimal) = value.setScale(2, RoundingMode.UNNECESSARY).toPlainString()

    fun apkBytes(): ByteArray? = apk?.first

    fun install() {
        apk = File(Portal.root, Data.site.getJSONObject("release").getString("file")).takeIf { it.isFile }?.readBytes()?.let { bytes ->
            bytes to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        }
        route("GET", "/api/app/v1/content/catalog/blog") { c ->
            data(Data.page(articles, c, 24) { a ->
                obj("id" to a.getLong("id"), "title" to a.getString("title"), "subtitle" to a.optString("author"), "imageUrl" to Data.poster("article-${a.getLong("id")}"),
                    "webUrl" to articleUrl(a), "description" to a.optString("description"), "date" to a.getString("date"))
            })
        }
        route("GET", "/api/app/v1/content/blog/{id}") { c ->
            data(article(articles.firstOrNull { it.getLong("id") == c.id() } ?: throw Fail(404, "Статья не найдена")))
        }
        route("GET", "/api/app/v1/content/resolve") { c ->
            val uri = runCatching { URI(c.q("href")) }.getOrNull()
            val found = articles.firstOrNull { uri != null && uri.host in setOf("site.example", "www.site.example") && uri.path.trimEnd('/') == "/${it.getString("kind")}/${it.getString("slug")}" }
            data(article(found ?: throw Fail(404, "Статья не найдена")))
        }
        route("GET", "/api/app/v1/site-banner") { _ ->
            val today = LocalDate.now().toString()
            val banner = Data.site.getJSONArray("banners").objects().lastOrNull { it.getString("from") <= today && today <= it.getString("until") }
            data(JSONObject().put("banner", banner?.let { obj("id" to it.getString("id"), "text" to it.getString("text")) }))
        }
        route("GET", "/api/app/v1/fund/donations") { c ->
            val type = c.oneOf("type", "all", listOf("all", "income", "expense"))
            val list = ledger.reversed().filter { type == "all" || (type == "income") == (it.getString("type") == "donation") }
            data(Data.page(list, c, 24) { d ->
                val recipient = campaigns.firstOrNull { it.getLong("id") == d.optLong("recipient") }
                obj("id" to d.getString("id"), "type" to d.getString("type"), "amount" to d.getDouble("amount"), "payerName" to d.optString("payerName"),
                    "split" to d.optJSONObject("split"), "recipient" to obj("id" to recipient?.getLong("id")?.toString(), "title" to recipient?.getString("title")))
            })
        }
        route("GET", "/api/app/v1/fund/donation-config") { c ->
            val config = fund.getJSONObject("config")
            val providers = config.getJSONArray("providers").strings().filter { it != "vtb_sbp" || "vtb-v1" in c.q("features").split(',') }
            data(obj("defaults" to obj("minAmountRub" to obj("single" to config.getInt("minSingle")), "quickAmounts" to config.getJSONArray("quickAmounts")),
                "providers" to obj("single" to obj("russia" to arr(providers))), "recipientsRequiringEmail" to config.getJSONArray("recipientsRequiringEmail")))
        }
        route("GET", "/api/app/v1/fund/campaigns") { c ->
            val kind = c.q("kind"); val status = c.q("status")
            val list = campaigns.filter { (kind.isEmpty() || it.getString("kind") == kind) && (status.isEmpty() || it.getString("status") == status) }
            val page = Data.page(list, c, 20, ::campaignItem)
            data(page.put("pagination", obj("hasMore" to page.getBoolean("hasMore"), "nextOffset" to page.get("nextOffset"), "total" to list.size)))
        }
        route("GET", "/api/app/v1/fund/campaigns/{id}") { c ->
            data(campaignDetail(campaigns.firstOrNull { it.getLong("id") == c.id() } ?: throw Fail(404, "Сбор не найден")))
        }
        route("POST", "/api/app/v1/fund/donation-quote") { c ->
            val b = c.body
            val amount = (b.opt("amountRub") as? Number)?.toDouble()?.takeIf { it % 1.0 == 0.0 && it in 10.0..1_000_000.0 }?.toInt()
                ?: throw Fail(422, "Укажите сумму от 10 до 1 000 000 рублей")
            if (b.optString("kind") != "single" || b.optString("provider") != "vtb_sbp") throw Fail(422, "Этот способ оплаты недоступен")
            val support = b.opt("foundationSupport") as? Boolean ?: throw Fail(422, "Не указан выбор поддержки фонда")
            val base = BigDecimal(amount).setScale(2)
            val extra = if (support) base.multiply(BigDecimal("0.10")).setScale(2, RoundingMode.HALF_UP) else BigDecimal.ZERO.setScale(2)
            data(obj("baseAmountRub" to amount, "foundationSupport" to support, "canCompensate" to false,
                "compensatedAmountRub" to rub(base + extra), "totalAmountRub" to rub(base + extra), "foundationSupportAmountRub" to rub(extra), "currency" to "RUB"))
        }
        route("POST", "/fond/payment/create-payment") { c ->
            val b = c.body
            val id = b.optString("recipientId").toLongOrNull()
            val campaign = campaigns.firstOrNull { it.getLong("id") == id } ?: throw Fail(404, "Сбор не найден")
            if (campaign.getString("status") != "active") throw Fail(422, "Сбор закрыт")
            if (id in fund.getJSONObject("config").getJSONArray("recipientsRequiringEmail").let { a -> (0 until a.length()).map { a.optLong(it) } } && b.optString("email").isBlank())
                throw Fail(422, "Для этого сбора нужен e-mail")
            if (b.optString("paymentSystem") != "vtb_sbp" || b.optString("paymentKind") != "single") throw Fail(422, "Этот способ оплаты недоступен")
            if (b.optString("agreementTerms") != "1") throw Fail(422, "Нужно согласие с условиями")
            val base = (b.opt("baseAmount") as? Number)?.toInt()?.takeIf { it in 10..1_000_000 } ?: throw Fail(422, "Недопустимая сумма")
            val support = when (b.optString("foundationSupport")) { "1" -> true; "0" -> false; else -> throw Fail(422, "Не указан выбор поддержки фонда") }
            val amount = runCatching { BigDecimal(b.get("amount").toString()) }.getOrNull() ?: throw Fail(422, "Недопустимая сумма")
            val expected = BigDecimal(base).multiply(BigDecimal(if (support) "1.10" else "1.00"))
            if (amount.compareTo(expected) != 0 || amount.scale() > 2) throw Fail(422, "Сумма не совпадает с расчётом")
            val path = "AS" + (1..30).map { "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"[random.nextInt(36)] }.joinToString("")
            payments[path] = b
            json(obj("paymentUrl" to "https://qr.nspk.ru/$path?type=02&sum=${amount.movePointRight(2).toBigInteger()}&cur=RUB", "paymentId" to path))
        }
        route("GET", "/api/app/v1/updates") { c ->
            val installed = c.q("versionCode").toLongOrNull() ?: throw Fail(400, "Не указан versionCode")
            val release = Data.site.getJSONObject("release")
            val (bytes, sha) = apk ?: return@route data(JSONObject())
            if (c.q("platform") != "android_tv" || installed >= release.getLong("versionCode")) return@route data(JSONObject())
            data(obj("update" to obj("versionCode" to release.getLong("versionCode"), "versionName" to release.getString("versionName"),
                "packageName" to release.getString("packageName"), "apkUrl" to "${Data.base}/files/release.apk", "sha256" to sha, "sizeBytes" to bytes.size,
                "notes" to release.optString("notes"), "required" to release.optBoolean("required"))))
        }
    }
}
