/*
 * Fetches the site banner and recent income donations through the app API client and turns them
 * into display models, skipping malformed items instead of failing.
 */
package ru.dorvolia.tv.data

import java.text.NumberFormat
import java.util.Locale

class TvPublicNotices(private val client: AppApiClient) {
    fun site(): TvSiteNotice? {
        val root = client.getData("/api/app/v1/site-banner")
        val banner = root.optJSONObject("banner") ?: return null
        // The id is cut to 64 characters and the text to 10,000; a blank result means no banner.
        val id = banner.optString("id").take(64)
        val text = banner.optString("text").take(10_000)
        return if (id.isNotBlank() && text.isNotBlank()) TvSiteNotice(id, text) else null
    }

    fun donations(): List<TvDonation> {
        val root = client.getData("/api/app/v1/fund/donations?limit=24&offset=0&type=income")
        val items = root.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            // Only plain donations are kept: split entries marked isDriven are skipped, as are
            // non-finite or negative amounts.
            if (item.optString("type") != "donation") return@mapNotNull null
            val split = item.optJSONObject("split")
            if (split != null && split.optBoolean("isDriven")) return@mapNotNull null
            val amount = item.optDouble("amount", Double.NaN)
            if (!amount.isFinite() || amount < 0) return@mapNotNull null
            // A blank or JSON-null payer shows as the anonymous label. Amounts use Russian
            // grouping and a decimal comma, so 1234.5 shows as 1 234,5 ₽. Duplicate ids keep the
            // first.
            TvDonation(
                item.optString("id"),
                item.optString("payerName").takeIf { it.isNotBlank() && it != "null" } ?: "Анонимно",
                NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).format(amount) + " ₽",
                item.optJSONObject("recipient")?.optString("title").orEmpty()
            )
        }
            .distinctBy { it.id }
    }
}
