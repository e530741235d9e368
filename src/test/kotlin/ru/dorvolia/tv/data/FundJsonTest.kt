/*
 * Checks FundJson, which reads the fund's campaign pages, campaign details, donation quotes and
 * payment links. Pages are read together with a donation config, whose defaults, providers and
 * e-mail rule decide each campaign's donation settings. Quotes and payment links are checked
 * against the amount and campaign the TV asked for, and throw FundApiException when they do not
 * match.
 */
package ru.dorvolia.tv.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FundJsonTest {
    @Test
    fun campaignPageAppliesDonationConfig() {
        // From these quick amounts only 100 and 500 are kept, each once. 50 is below the 100
        // minimum, "x" is not a number, 2000000 is dropped as well, and the second 500 repeats the
        // first.
        val config = JSONObject(
            """{"defaults":{"minAmountRub":{"single":100},"quickAmounts":[50,100,500,500,"x",2000000]},
            "providers":{"single":{"russia":["card","vtb_sbp"]}},"recipientsRequiringEmail":[2]}""",
        )
        val page = FundJson.page(JSONObject(
            """{"items":[
              {"id":"1","title":"Маша","imageUrl":"https://img.example/1.jpg","financial":{"need":100000,"collected":-5,"progressPercent":140},
               "donation":{"available":true},"urgency":{"label":"Срочно"}},
              {"id":2,"title":" ","donation":{"available":true}},
              {"id":"abc","title":"Плохой"}],
            "pagination":{"hasMore":true,"nextOffset":20}}""",
        ), config)
        // The campaign with id "abc" has no numeric id and is skipped, while the string id "1" is
        // read.
        assertEquals(listOf(1L, 2L), page.items.map { it.id })
        assertEquals(20, page.nextOffset)
        val (first, second) = page.items
        assertTrue(first.donation.available)
        assertEquals(listOf(100, 500), first.donation.quickAmounts)
        assertEquals(100, first.donation.minAmountRub)
        // The negative collected amount is read as 0, and the progress of 140 percent as 100.
        assertEquals(FundFinancial(100000.0, 0.0, 0.0, null, 100), first.financial)
        assertEquals("Срочно", first.urgencyLabel)
        // A recipient that needs an e-mail cannot take a TV donation.
        assertFalse(second.donation.available)
        // A blank title is replaced by the default Помощь подопечному.
        assertEquals("Помощь подопечному", second.title)
        // Without more pages, no next offset is kept.
        assertNull(FundJson.page(JSONObject("""{"items":[],"pagination":{"hasMore":false,"nextOffset":20}}"""), config).nextOffset)
    }

    @Test
    fun campaignDetail() {
        val detail = FundJson.detail(JSONObject(
            """{"id":"5","title":"Петя","media":{"coverUrl":"https://img.example/c.jpg","gallery":[{"url":"https://img.example/g.jpg"},{"url":"http://img.example/h.jpg"}]},
            "story":{"summaryText":"Кратко","bodyText":"История"},"program":{"title":"Программа"},"donation":{"available":true},"status":{"isActive":false},
            "documents":[{"title":"Отчёт","url":"https://docs.example/r.pdf"},{"title":"Плохой","url":"ftp://docs.example/r.pdf"}]}""",
        ))
        assertEquals("https://img.example/c.jpg", detail.imageUrl)
        // The cover becomes the image, and only the https gallery link is kept.
        assertEquals(listOf("https://img.example/g.jpg"), detail.gallery)
        assertEquals("Кратко" to "История", detail.summary to detail.story)
        assertEquals("Программа", detail.programTitle)
        assertFalse("inactive campaigns take no donations", detail.donationAvailable)
        // Documents keep only https links, so the ftp one is dropped.
        assertEquals(listOf("Отчёт" to "https://docs.example/r.pdf"), detail.documents)
        // A detail without an id throws.
        assertThrows(FundApiException::class.java) { FundJson.detail(JSONObject("""{"title":"Без id"}""")) }
    }

    @Test
    fun quoteMustMatchTheLocalAmount() {
        val supported = JSONObject(
            """{"baseAmountRub":500,"foundationSupport":true,"canCompensate":false,"compensatedAmountRub":"550.00","totalAmountRub":550,"foundationSupportAmountRub":50}""",
        )
        // The total comes back in kopecks: 550.00 roubles is 55_000. The flag follows the
        // foundation support that was asked for.
        assertEquals(FundDonationQuote(500, 55_000, true), FundJson.quote(supported, 500, true))
        // Without support, the total equals the base: 500 roubles, or 50_000 kopecks.
        assertEquals(FundDonationQuote(500, 50_000, false), FundJson.quote(
            JSONObject("""{"baseAmountRub":500,"foundationSupport":false,"canCompensate":false,"compensatedAmountRub":500}"""), 500, false,
        ))
        // Each of these throws: a compensated amount one kopeck short, canCompensate set to true,
        // or a missing support amount.
        listOf(
            JSONObject(supported.toString()).put("compensatedAmountRub", "549.99"),
            JSONObject(supported.toString()).put("canCompensate", true),
            JSONObject(supported.toString()).apply { remove("foundationSupportAmountRub") },
        ).forEach { assertThrows(FundApiException::class.java) { FundJson.quote(it, 500, true) } }
    }

    @Test
    fun paymentLinkMustBeAnSbpQr() {
        // A URL on the SBP QR host passes, and the link carries the campaign id, title and amount
        // it was asked for.
        val link = FundJson.paymentLink(JSONObject("""{"paymentUrl":"https://qr.nspk.ru/AS1000"}"""), 5, "Петя", 500)
        assertEquals(FundPaymentLink(5, "Петя", 500, "https://qr.nspk.ru/AS1000"), link)
        // Rejected: a URL with no path after the host, another host, plain http, an explicit port,
        // and a fragment.
        listOf("https://qr.nspk.ru/", "https://pay.example/AS1000", "http://qr.nspk.ru/AS1000", "https://qr.nspk.ru:8443/AS1000", "https://qr.nspk.ru/AS1000#x")
            .forEach { url -> assertThrows(url, FundApiException::class.java) { FundJson.paymentLink(JSONObject().put("paymentUrl", url), 5, "Петя", 500) } }
    }
}
