/*
 * Wraps AppApiClient calls for fundraising: it lists active person campaigns, loads one campaign,
 * prices a single donation and turns that quote into an SBP payment link. Responses are parsed by
 * FundJson. The donation config is fetched once per instance and shared by loadCampaigns and
 * campaign. The quote from quote is meant to be passed back into createPaymentLink, which
 * re-checks its amounts before posting.
 */
package ru.dorvolia.tv.data

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

class FundApi(private val client: AppApiClient) {
    /**
     * Stays null until the first loadCampaigns or campaign call, then is reused for the life of
     * this instance and never refreshed.
     */
    private var donationConfig: JSONObject? = null

    /**
     * Builds a new TvPublicNotices on every call.
     */
    internal fun donations(): List<TvDonation> = TvPublicNotices(client).donations()

    fun quote(amountRub: Int, foundationSupport: Boolean): FundDonationQuote {
        // Bounds are inclusive: 10 and 1_000_000 pass, 9 throws before any request is sent.
        if (amountRub !in 10..1_000_000) {
            throw FundApiException("Укажите сумму от 10 до 1 000 000 рублей")
        }
        return FundJson.quote(client.postData(
            "/api/app/v1/fund/donation-quote",
            JSONObject().put("amountRub", amountRub).put("kind", "single").put("provider", "vtb_sbp")
                .put("foundationSupport", foundationSupport)
        ), amountRub, foundationSupport)
    }

    fun loadCampaigns(offset: Int, limit: Int = 20): FundPage {
        val config = donationConfig ?: client.getData("/api/app/v1/fund/donation-config?features=vtb-v1")
            .also { donationConfig = it }
        return FundJson.page(client.getData(
            "/api/app/v1/fund/campaigns?kind=person&status=active&offset=$offset&limit=$limit"
        ), config)
    }

    fun loadDetail(id: Long): FundDetail = FundJson.detail(client.getData("/api/app/v1/fund/campaigns/$id"))

    fun campaign(id: Long): FundCampaign {
        // A non-positive id fails with IllegalArgumentException, not FundApiException.
        require(id > 0)
        val source = client.getData("/api/app/v1/fund/campaigns/$id")
        val config = donationConfig ?: client.getData("/api/app/v1/fund/donation-config?features=vtb-v1")
            .also { donationConfig = it }
        // The single-campaign response keeps the cover under media and the summary under story, so
        // both are copied to top-level keys; with org.json, putting null removes the key.
        source.put("imageUrl", source.optJSONObject("media")?.optString("coverUrl"))
        source.put("summary", source.optJSONObject("story")?.optString("summaryText"))
        // Wrapping the one object in an items array lets the list parser handle it; an empty
        // result throws.
        return FundJson.page(JSONObject().put("items", JSONArray().put(source)), config).items.firstOrNull()
            ?: throw FundApiException("Не удалось открыть сбор")
    }

    /**
     * Example: base 500 with support must carry 55_000 kopeks, without it 50_000; base 1_000_000
     * with support gives 110_000_000 and fails the kopek cap.
     */
    fun createPaymentLink(id: Long, title: String, quote: FundDonationQuote): FundPaymentLink {
        // The charged sum must be the base amount, plus 10% when the foundation is supported.
        if (!(id > 0 && quote.baseAmountRub in 10..1_000_000 &&
            quote.chargedKopeks in 1_000L..100_000_000L &&
            quote.chargedKopeks == quote.baseAmountRub.toLong() * if (quote.foundationSupport) 110L else 100L)) {
            throw FundApiException("Общая сумма для СБП должна быть от 10 до 1 000 000 рублей")
        }
        // BigDecimal.valueOf(kopeks, 2) sends rubles with two decimals, so 55_000 becomes 550.00;
        // the parsed link then takes the charged sum and support flag from the quote.
        return FundJson.paymentLink(
            client.postRaw("/fond/payment/create-payment", JSONObject()
                .put("recipientId", id.toString())
                .put("amount", BigDecimal.valueOf(quote.chargedKopeks, 2))
                .put("foundationSupport", if (quote.foundationSupport) "1" else "0")
                .put("baseAmount", quote.baseAmountRub)
                .put("compensateCommission", "0")
                .put("paymentSystem", "vtb_sbp").put("paymentKind", "single")
                .put("payerName", "Анонимно").put("email", "")
                .put("comment", "через приложение для Смарт ТВ")
                .put("separatePayment", "0").put("subscribeNews", "0").put("agreementTerms", "1")),
            id, title, quote.baseAmountRub
        ).copy(chargedKopeks = quote.chargedKopeks, foundationSupport = quote.foundationSupport)
    }
}
