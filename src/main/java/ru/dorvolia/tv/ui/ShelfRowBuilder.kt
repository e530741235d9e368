/*
 * Fills one home shelf's horizontal rail in a fixed order: works, articles, campaigns, saved
 * entries, then one trailing item keyed "__all". Every item gets tvRailItem with the shelf id and
 * its own id, so rail navigation can find and restore focus per item. Click handlers are
 * remembered per item and delegate to opener objects built from the shelf and TvHomeState. The
 * builder is itself a function of LazyListScope, so it can be passed wherever row content is
 * expected.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry

/**
 * A non-null retry replaces the trailing "all" card with a retry button.
 */
internal class ShelfRowBuilder(
    private val shelf: HomeShelf,
    private val state: TvHomeState,
    private val openWork: (CinemaCard) -> Unit,
    private val posterWidth: Dp,
    private val navigation: TvRailNavigation,
    private val scope: CoroutineScope,
    private val openBlog: (TvBlogCard) -> Unit,
    private val openFund: (FundCampaign) -> Unit,
    private val store: TvPlaybackProgressStore,
    private val openSaved: (TvSavedEntry) -> Unit,
    private val retry: (() -> Unit)? = null,
) : (LazyListScope) -> Unit {
    override fun invoke(focusRow: LazyListScope) {
        // Keys from all five sections share one lazy row, so they must stay unique across the
        // whole row, as Compose lazy lists require.
        focusRow.items(
            count = shelf.works.size,
            key = { shelf.works[it].id },
        ) { index ->
            val card = shelf.works[index]
            // The lambda's argument is ignored; the opener uses the captured card, and the lambda
            // is rebuilt whenever the state, shelf, card or callback changes.
            val onClick = remember(state, shelf, card, openWork) {
                { _: CinemaCard ->
                    HomeCardOpener(shelf, card, openWork, state)(card)
                }
            }
            PosterCard(
                card = card,
                open = onClick,
                modifier = Modifier
                    .width(posterWidth)
                    .tvRailItem(navigation, scope, shelf.id, card.id.toString()),
            )
        }
        // Articles are keyed and focus-tagged by URL and always drawn 220dp wide, whatever
        // posterWidth is.
        focusRow.items(
            count = shelf.articles.size,
            key = { shelf.articles[it].url },
        ) { index ->
            val article = shelf.articles[index]
            val onClick = remember(state, shelf, article, openBlog) {
                {
                    BlogCardOpener(shelf, article, openBlog, state)()
                }
            }
            TvBlogCardView(
                card = article,
                open = onClick,
                modifier = Modifier
                    .width(220.dp)
                    .tvRailItem(navigation, scope, shelf.id, article.url),
            )
        }
        focusRow.items(
            count = shelf.campaigns.size,
            key = { shelf.campaigns[it].id },
        ) { index ->
            val campaign = shelf.campaigns[index]
            val onClick = remember(state, shelf, campaign, openFund) {
                {
                    FundCampaignOpener(shelf, campaign, openFund, state)()
                }
            }
            // No width is set here, so the campaign card decides its own size.
            TvFundPreview(
                card = campaign,
                open = onClick,
                modifier = Modifier
                    .tvRailItem(navigation, scope, shelf.id, campaign.id.toString()),
            )
        }
        focusRow.items(
            count = shelf.saved.size,
            key = { index -> shelf.saved[index].shelfKey() },
        ) { index ->
            SavedEntryRailItem(shelf.saved, navigation, scope, shelf, store, posterWidth, state, openSaved)(this, index)
        }
        // Trailing card that opens the whole shelf; a shelf that failed to load offers a retry in
        // its place.
        focusRow.item(key = "__all") {
            // "__all" serves as both list key and focus id.
            if (retry != null) {
                // It reuses the "__all" focus id, so navigation treats the retry button as the
                // rail's last item.
                TvButton("Повторить", retry, Modifier.testTag("tv-rail-all-${shelf.id}").padding(vertical = 30.dp).tvRailItem(navigation, scope, shelf.id, "__all"))
            } else {
                AllRailItem(state, shelf, navigation, scope)(this)
            }
        }
    }
}
