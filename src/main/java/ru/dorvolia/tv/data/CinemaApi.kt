/*
 * Fetches the cinema home feed through the shared client and maps its JSON into CinemaHome,
 * skipping malformed rails and cards; only a missing rails array raises CinemaApiException.
 */
package ru.dorvolia.tv.data

class CinemaApi(private val client: AppApiClient) {
    /** Лёгкий клиент плашек заголовка. */
    internal fun notices(): TvPublicNotices = TvPublicNotices(client)

    /** Загружает кинотеатральную ленту. */
    fun loadHome(): CinemaHome {
        val data = client.getData("/api/app/v1/cinema/home")
        // A missing rails array is the only fatal shape error; other absent fields fall back to
        // defaults.
        val rails = data.optJSONArray("rails") ?: throw CinemaApiException(
            "Сервер не вернул список материалов"
        )
        val statsJson = data.optJSONObject("stats")
        // Stats are kept only when expensesCount is positive and the income text is non-blank; for
        // example, expensesCount 0 gives null stats.
        val stats = statsJson?.let {
            CinemaHomeStats(
                expensesCount = it.optInt("expensesCount", 0),
                totalIncomeFormatted = it.optString("totalIncomeFormatted"),
                audiobookCount = it.optInt("audiobookCount", 300),
                articleCount = it.optInt("articleCount", 2_000),
                lectureCount = it.optInt("lectureCount", 500)
            ).takeIf { item -> item.expensesCount > 0 && item.totalIncomeFormatted.isNotBlank() }
        }
        return CinemaHome(
            title = data.optString("title").ifBlank { "Онлайн-кинотеатр" },
            rails = buildList {
                for (index in 0 until rails.length()) {
                    // Non-object entries and rails without items are dropped, so there may be
                    // fewer rails than JSON entries.
                    val rail = rails.optJSONObject(index) ?: continue
                    val items = rail.optJSONArray("items") ?: continue
                    add(
                        CinemaRail(
                            id = rail.optString("id"),
                            title = rail.optString("title"),
                            items = buildList {
                                for (itemIndex in 0 until items.length()) {
                                    // Non-object items, and any null from CinemaJson.card, are
                                    // skipped.
                                    items.optJSONObject(itemIndex)?.let(CinemaJson::card)?.also(::add)
                                }
                            }
                        )
                    )
                }
            },
            stats = stats
        )
    }
}
