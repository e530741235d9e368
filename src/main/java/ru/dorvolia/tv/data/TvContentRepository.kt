/*
 * Fetches blog pages and articles through the API client and passes the JSON to TvContentJson.
 * article uses the id endpoint when the card has an id, otherwise it resolves the card's
 * URL-encoded link.
 */
package ru.dorvolia.tv.data

import java.net.URLEncoder

class TvContentRepository(private val client: AppApiClient) {
    fun blog(offset: Int, limit: Int = 24): TvBlogPage =
        TvContentJson.page(client.getData("/api/app/v1/content/catalog/blog?offset=$offset&limit=$limit"))

    fun article(card: TvBlogCard): TvArticle {
        val path = card.id?.let { "/api/app/v1/content/blog/$it" }
            ?: "/api/app/v1/content/resolve?href=${URLEncoder.encode(card.url, "UTF-8")}"
        return TvContentJson.article(client.getData(path), card)
    }
}
