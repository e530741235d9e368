package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry

/**
 * Emits one shelf's rail into a shared lazy row in a fixed order: works, articles, campaigns,
 * saved entries, then the "all" card. All groups share one key space, so keys must stay distinct
 * across them, because Compose rejects duplicate keys in one lazy list.
 */
private class ShelfRowBuilder(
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
) : (LazyListScope) -> Unit {
    override fun invoke(focusRow: LazyListScope) {
        focusRow.items(
            count = shelf.works.size,
            key = { shelf.works[it].id },
        ) { index ->
            val card = shelf.works[index]
            // Keyed on every captured value, so the click lambda is reused across recompositions
            // and rebuilt when any of them changes. The CinemaCard argument is ignored and the
            // captured card is used.
            val onClick = remember(state, shelf, card, openWork) {
                { _: CinemaCard ->
                    onCardSelected(shelf, card, openWork, state)
                }
            }
            // Only works take their width from posterWidth; the other cards are fixed at 220dp.
            // The focus id is the work id as text.
            PosterCard(
                card = card,
                onClick = onClick,
                modifier = Modifier
                    .width(posterWidth)
                    .tvRailItem(navigation, scope, shelf.id, card.id.toString()),
            )
        }
        focusRow.items(
            count = shelf.articles.size,
            key = { shelf.articles[it].url },
        ) { index ->
            val article = shelf.articles[index]
            val onClick = remember(state, shelf, article, openBlog) {
                {
                    onArticleSelected(shelf, article, openBlog, state)
                }
            }
            TvBlogCardView(
                card = article,
                onClick = onClick,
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
                    onCampaignSelected(shelf, campaign, openFund, state)
                }
            }
            TvFundCampaignCard(
                campaign = campaign,
                onClick = onClick,
                modifier = Modifier
                    .width(220.dp)
                    .tvRailItem(navigation, scope, shelf.id, campaign.id),
            )
        }
        focusRow.items(
            count = shelf.saved.size,
            key = { index -> TvHomeState.savedId(shelf.saved[index]) },
        ) { index ->
            val saved = shelf.saved[index]
            // Computed once, so the progress lookup and the focus id use the same value as the
            // list key.
            val savedId = TvHomeState.savedId(saved)
            val onClick = remember(state, shelf, saved, openSaved) {
                {
                    onSavedEntrySelected(shelf, saved, openSaved, state)
                }
            }
            // Any entry that is not an Audiobook renders as a video card.
            when (saved.entry) {
                is SavedEntry.Audiobook -> TvSavedAudioCard(
                    saved = saved,
                    progress = state.progressById[savedId],
                    store = store,
                    posterWidth = posterWidth,
                    onClick = onClick,
                    modifier = Modifier
                        .width(220.dp)
                        .tvRailItem(navigation, scope, shelf.id, savedId),
                )
                else -> TvSavedVideoCard(
                    saved = saved,
                    progress = state.progressById[savedId],
                    store = store,
                    posterWidth = posterWidth,
                    onClick = onClick,
                    modifier = Modifier
                        .width(220.dp)
                        .tvRailItem(navigation, scope, shelf.id, savedId),
                )
            }
        }
        // Trailing card that opens the whole shelf.
        focusRow.item(key = "__all") {
            // "__all" serves as both list key and focus id. Selecting it puts the whole shelf into
            // state.all instead of opening one item.
            TvAllShelfCard(
                onClick = { state.all = shelf },
                modifier = Modifier
                    .tvRailItem(navigation, scope, shelf.id, "__all"),
            )
        }
    }
}
