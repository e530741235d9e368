/*
 * Describes a home shelf holding any mix of works, articles, campaigns and saved entries, plus an
 * all callback.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvSavedEntry

internal data class HomeShelf(
    val id: String,
    val title: String,
    val works: List<CinemaCard> = emptyList(),
    val articles: List<TvBlogCard> = emptyList(),
    val campaigns: List<FundCampaign> = emptyList(),
    val saved: List<TvSavedEntry> = emptyList(),
    val all: () -> Unit,
) {
    /**
     * Recomputed on each read: item keys in list order, then "__all", so two works give three
     * keys.
     */
    val keys: List<String>
        get() = works.map { it.id.toString() } +
            articles.map { it.url } +
            campaigns.map { it.id.toString() } +
            saved.map { it.shelfKey() } +
            "__all"
}
