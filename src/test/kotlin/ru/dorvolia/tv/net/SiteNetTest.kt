/*
 * Checks the site-side clients against the server from Portal.start(): TvContentRepository blog
 * pages and articles, the site notice from CinemaApi, and FundApi campaigns, donations, quotes and
 * payment links. It also covers TvUpdateRepository's check, download and skip, and how
 * AppApiClient reports answers that are not the JSON it expects. Failures are read through
 * failure, which returns the AppApiException so its kind and message can be compared.
 */
package ru.dorvolia.tv.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.Portal
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.AppApiErrorKind
import ru.dorvolia.tv.data.AppApiException
import ru.dorvolia.tv.data.CinemaApi
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.TvContentRepository
import ru.dorvolia.tv.data.update.TvUpdateRepository

/** Blog, public notices, fund, app update and the transport's bad-answer paths against the portal replacement. */
@RunWith(RobolectricTestRunner::class)
class SiteNetTest {
    private val client = AppApiClient(Portal.start())
    private val fund = FundApi(client)

    private fun failure(call: () -> Unit): AppApiException = assertThrows(AppApiException::class.java) { call() }

    @Test
    fun blogPagesAndArticleByIdOrLink() {
        val repository = TvContentRepository(client)
        val first = repository.blog(0, 3)
        assertEquals(3, first.items.size)
        // With three per page the first page ends at offset 3 and the page from 3 has no next
        // offset, so the blog holds four to six articles.
        assertEquals(3, first.nextOffset)
        assertNull(repository.blog(3, 3).nextOffset)
        val card = first.items.first()
        assertNotNull(card.id)
        val byId = repository.article(card)
        assertTrue(byId.blocks.isNotEmpty())
        assertTrue(byId.card.url.startsWith("https://site.example/"))
        // An article loads by its id or, with the id cleared, by its link, and both give the same
        // blocks.
        assertEquals(byId.blocks, repository.article(card.copy(id = null)).blocks)
        val missing = failure { repository.article(card.copy(id = 999_999)) }
        assertEquals(AppApiErrorKind.NOT_FOUND, missing.kind)
        assertEquals("Статья не найдена", missing.message)
    }

    @Test
    fun siteBannerAndDonationTicker() {
        assertEquals("banner-main", CinemaApi(client).notices().site()?.id)
        // Six incoming entries, one of them a driven split part that the ticker hides.
        val donations = fund.donations()
        assertEquals(5, donations.size)
        assertTrue(donations.all { it.amount.endsWith(" ₽") && it.recipient.isNotBlank() })
    }

    @Test
    fun campaignsListDetailAndSingle() {
        val page = fund.loadCampaigns(0)
        assertEquals(listOf(9001L, 9002L, 9003L, 9004L), page.items.map { it.id })
        assertNull(page.nextOffset)
        // A page size of 2 over the four campaigns leaves nextOffset at 2.
        assertEquals(2, fund.loadCampaigns(0, 2).nextOffset)
        assertTrue(page.items.first().donation.available)
        // 9004 asks for an e-mail, which the TV cannot collect.
        assertFalse(page.items.last().donation.available)
        val detail = fund.loadDetail(9001)
        assertEquals(2, detail.documents.size)
        assertEquals(2, detail.gallery.size)
        assertNotNull(detail.story)
        assertTrue(detail.donationAvailable)
        // Campaign 9005 is closed, as the payment link test shows, and offers no donation.
        assertFalse(fund.loadDetail(9005).donationAvailable)
        val single = fund.campaign(9001)
        assertEquals(detail.imageUrl, single.imageUrl)
        assertEquals(detail.summary, single.summary)
        assertEquals("Сбор не найден", failure { fund.loadDetail(999) }.message)
    }

    @Test
    fun quoteAndPaymentLink() {
        // With the flag set, 500 asked becomes 55_000 kopeks, that is 550 rubles; without it, 333
        // is charged as exactly 33_300 kopeks.
        val supported = fund.quote(500, true)
        assertEquals(55_000L, supported.chargedKopeks)
        assertEquals(33_300L, fund.quote(333, false).chargedKopeks)
        // The payment link keeps the charge from the quote it was built from.
        val link = fund.createPaymentLink(9001, "Лечение для Миши", supported)
        assertTrue(link.paymentUrl.startsWith("https://qr.nspk.ru/"))
        assertEquals(55_000L, link.chargedKopeks)
        val closed = failure { fund.createPaymentLink(9005, "Закрытый", supported) }
        assertEquals(AppApiErrorKind.RESPONSE, closed.kind)
        assertEquals("Сбор закрыт", closed.message)
    }

    @Test
    fun updateIsFoundDownloadedAndVerified() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val repository = TvUpdateRepository(context, client)
        val release = repository.check()!!
        assertEquals(2L, release.versionCode)
        val percents = mutableListOf<Int>()
        val apk = repository.download(release) { percents += it }
        // The file length must match the release's size, and the progress callback must end at
        // 100.
        assertEquals(release.size, apk.length())
        assertEquals(100, percents.last())
        // A checksum that differs from the file's makes download throw, and no file remains at the
        // path of the earlier download.
        val wrongHash = assertThrows(IllegalStateException::class.java) { runBlocking { repository.download(release.copy(sha256 = "0".repeat(64))) {} } }
        assertEquals("Контрольная сумма APK не совпала.", wrongHash.message)
        assertFalse(apk.exists())
        // Skipping this release stops check from offering it again.
        repository.skip(release)
        assertNull(repository.check())
    }

    @Test
    fun answersThatAreNotTheExpectedJsonAreResponseErrors() {
        // An HTML document instead of JSON is a RESPONSE error with a generic retry message.
        val html = failure { client.getRaw("/files/docs/9001-0.html") }
        assertEquals(AppApiErrorKind.RESPONSE, html.kind)
        assertEquals("Сервер вернул некорректный ответ. Повторите позже.", html.message)
        // The rating endpoint answers without the data wrapper that getData requires.
        assertEquals("Сервер вернул неполный ответ. Повторите позже.", failure { client.getData("/api/works/101/rating") }.message)
    }
}
