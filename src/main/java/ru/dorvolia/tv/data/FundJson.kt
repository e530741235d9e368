/*
 * Turns server JSON responses into the app's fundraising models, and throws FundApiException for
 * data that fails its checks. page and detail read campaign lists and single cards through the
 * shared cleanString, safeHttps and toFinancial helpers. In both, blank text, the literal "null"
 * and non-https links become null, and money figures are clamped the same way. page passes the
 * config object to addItem for every entry, so each campaign's donation limits and availability
 * are derived from that config. quote and paymentLink check a payment response against values the
 * caller already knows before they build a result.
 */
package ru.dorvolia.tv.data

import java.math.BigDecimal
import java.net.URI
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONObject

object FundJson {

    // The server quote must match the locally computed amounts in kopeks (support adds 10%).
    @Throws(FundApiException::class)
    fun quote(data: JSONObject, amountRub: Int, support: Boolean): FundDonationQuote {
        // Expected charge in kopeks: 500 rubles gives 50000, or 55000 with support.
        val expected = amountRub.toLong() * if (support) 110L else 100L
        // Every field must match exactly, and canCompensate must be the boolean false, so a
        // missing key or the string "false" fails. The total and the support share are checked
        // only when support is on; for 500 rubles the support share must be 5000 kopeks.
        if (
            !(
                data.optInt("baseAmountRub") == amountRub &&
                    data.optBoolean("foundationSupport") == support &&
                    data.opt("canCompensate") == false &&
                    data.quoteCents("compensatedAmountRub") == expected &&
                    (
                        !support ||
                            data.quoteCents("totalAmountRub") == expected &&
                            data.quoteCents("foundationSupportAmountRub") == amountRub.toLong() * 10L
                        )
                )
        ) {
            throw FundApiException("Не удалось проверить сумму пожертвования. Попробуйте ещё раз.")
        }
        // The quote carries the locally computed amount, not the server's figures.
        return FundDonationQuote(baseAmountRub = amountRub, chargedKopeks = expected, foundationSupport = support)
    }

    /**
     * Parses the value's text and shifts it two decimal places, so "550.0" gives 55000. A missing
     * key, a non-number, or more than two significant decimals such as "1.005" gives null, which
     * never equals the expected amount.
     */
    private fun JSONObject.quoteCents(key: String): Long? =
        runCatching { BigDecimal(get(key).toString()).movePointRight(2).longValueExact() }.getOrNull()

    fun page(data: JSONObject, config: JSONObject): FundPage {
        // A missing items array is an error, but entries that are not objects or lack a numeric id
        // are skipped silently.
        val list = data.optJSONArray("items") ?: throw FundApiException("Сервер не вернул список сборов")
        val items = buildList(list.length()) {
            for (index in 0 until list.length()) {
                val item = list.optJSONObject(index) ?: continue
                addItem(item, config)
            }
        }
        // nextOffset is set only when hasMore is true and nextOffset is present and non-negative;
        // otherwise null marks the last page.
        return FundPage(items, data.optJSONObject("pagination")?.takeIf { it.optBoolean("hasMore") }?.optInt("nextOffset", -1)?.takeIf { it >= 0 })
    }

    private fun MutableList<FundCampaign>.addItem(item: JSONObject, config: JSONObject) {
        val id = item.optString("id").toLongOrNull() ?: return
        val defaults = config.optJSONObject("defaults")
        // A missing minimum, or one below 10, falls back to 10 rubles.
        val minRub = defaults?.optJSONObject("minAmountRub")?.optInt("single")?.takeIf { it >= 10 } ?: 10
        val quick = defaults?.optJSONArray("quickAmounts")
        val hasSbp = config.optJSONObject("providers")
            ?.optJSONObject("single")
            ?.optJSONArray("russia")
            ?.containsString("vtb_sbp") == true
        // Recipients in this list get available = false below.
        val requiresEmail = config.optJSONArray("recipientsRequiringEmail")?.containsLong(id) == true
        val donation = item.optJSONObject("donation")
        val quickAmounts = buildList {
            if (quick != null) {
                for (amountIndex in 0 until quick.length()) {
                    val amount = quick.optInt(amountIndex)
                    // Keeps the configured order and drops duplicates and amounts outside minRub
                    // to 1,000,000; with minRub 100, [50, 100, 100, 500] becomes [100, 500].
                    if (amount in minRub..1_000_000 && amount !in this) add(amount)
                }
            }
        }
        add(
            FundCampaign(
                id = id,
                title = item.optString("title").ifBlank { "Помощь подопечному" },
                subtitle = item.cleanString("subtitle"),
                summary = item.cleanString("summary"),
                imageUrl = item.safeHttps("imageUrl"),
                region = item.cleanString("region"),
                financial = item.optJSONObject("financial").toFinancial(),
                donation = TvDonationOptions(
                    available = donation?.optBoolean("available") == true && hasSbp && !requiresEmail,
                    quickAmounts = quickAmounts,
                    minAmountRub = minRub,
                    maxAmountRub = 1_000_000,
                    offerUrl = "https://charity.example/fond/offer",
                    privacyUrl = "https://charity.example/fond/confidencial",
                ),
                urgencyLabel = item.optJSONObject("urgency")?.cleanString("label"),
            ),
        )
    }

    fun detail(data: JSONObject): FundDetail {
        val id = data.optString("id").toLongOrNull() ?: throw FundApiException("Не удалось прочитать карточку сбора")
        val media = data.optJSONObject("media")
        val gallery = media?.optJSONArray("gallery")
        val galleryItems = buildList {
            if (gallery != null) {
                // Entries that are not objects or lack a valid https url are dropped.
                for (index in 0 until gallery.length()) gallery.optJSONObject(index).safeHttps("url")?.let(::add)
            }
        }
        val story = data.optJSONObject("story")
        return FundDetail(
            id = id,
            title = data.optString("title").ifBlank { "История помощи" },
            subtitle = data.cleanString("subtitle"),
            summary = story.cleanString("summaryText") ?: data.cleanString("summary"),
            story = story.cleanString("bodyText"),
            imageUrl = media.safeHttps("coverUrl"),
            gallery = galleryItems,
            region = data.cleanString("region"),
            programTitle = data.optJSONObject("program").cleanString("title"),
            financial = data.optJSONObject("financial").toFinancial(),
            donationAvailable = data.optJSONObject("donation")?.optBoolean("available") == true &&
                data.optJSONObject("status")?.optBoolean("isActive") == true,
            documents = buildList {
                val docs = data.optJSONArray("documents")
                if (docs != null) {
                    for (index in 0 until docs.length()) {
                        val item = docs.optJSONObject(index)
                        val url = item.safeHttps("url")
                        // Documents without a valid https url are skipped, and a missing title
                        // falls back to a default label.
                        if (item != null && url != null) add(item.optString("title", "Документ") to url)
                    }
                }
            },
        )
    }

    @Throws(URISyntaxException::class, FundApiException::class)
    fun paymentLink(data: JSONObject, recipientId: Long, title: String, amountRub: Int): FundPaymentLink {
        val rawUrl = data.safeHttps("paymentUrl")
            ?: throw FundApiException("Платёжный сервис не вернул безопасную ссылку")
        val uri = URI(rawUrl)
        // The link must point to one fixed host, with no explicit port or fragment, a path other
        // than "/", and at most 2048 characters. require's message lambda throws FundApiException,
        // so a failed check surfaces as that exception and not as IllegalArgumentException.
        require(uri.host == "qr.nspk.ru" && uri.port == -1 && uri.rawFragment == null && uri.rawPath.orEmpty().isNotBlank() && uri.rawPath != "/" && rawUrl.length <= 2048) {
            throw FundApiException("ВТБ не вернул корректный QR СБП. Попробуйте позже.")
        }
        // chargedKopeks and foundationSupport keep their defaults, amountRub times 100 and false.
        return FundPaymentLink(
            recipientId = recipientId,
            recipientTitle = title,
            amountRub = amountRub,
            paymentUrl = rawUrl,
        )
    }

    /**
     * A missing object gives unknown need and remaining, zero collected and submitted, and no
     * progress. Negative collected or submitted values become 0, and progress is clamped to
     * 0..100, so 130 becomes 100.
     */
    private fun JSONObject?.toFinancial(): FundFinancial = FundFinancial(
        need = this?.optDoubleOrNull("need"),
        collected = this?.optDoubleOrNull("collected")?.coerceAtLeast(0.0) ?: 0.0,
        submitted = this?.optDoubleOrNull("submitted")?.coerceAtLeast(0.0) ?: 0.0,
        remaining = this?.optDoubleOrNull("remaining"),
        progressPercent = this?.optIntOrNull("progressPercent")?.coerceIn(0, 100),
    )

    /**
     * Trims the text and treats empty text or the literal "null" as absent; a null receiver also
     * gives null.
     */
    private fun JSONObject?.cleanString(key: String): String? = if (this == null) null else optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Accepts only a lowercase https scheme, a non-blank host and no user info; text that fails to
     * parse is rejected.
     */
    private fun JSONObject?.safeHttps(key: String): String? = cleanString(key)?.takeIf {
        runCatching { val uri = URI(it); uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null }.getOrDefault(false)
    }

    private fun JSONArray.containsString(value: String): Boolean = (0 until length()).any { optString(it) == value }

    private fun JSONArray.containsLong(value: Long): Boolean = (0 until length()).any { optLong(it) == value }

    /**
     * Missing or null keys, non-numeric values, NaN and infinities all give null.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? = if (isNull(key)) null else optDouble(key, Double.NaN).takeIf { it.isFinite() }

    private fun JSONObject.optIntOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)
}
