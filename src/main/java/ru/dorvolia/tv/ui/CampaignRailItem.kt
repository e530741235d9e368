/*
 * Draws one campaign card of a rail: it takes the item at index i as a FundCampaign and gives
 * TvFundPreview a remembered FundCampaignOpener built from shelf, campaign, openFund and state.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.FundCampaign

internal class CampaignRailItem(
    private val items: List<Any>,
    private val navigation: TvRailNavigation,
    private val scope: CoroutineScope,
    private val shelf: HomeShelf,
    private val state: TvHomeState,
    private val openFund: (FundCampaign) -> Unit,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        i: Int,
    ) {
        // An item at i that is not a FundCampaign makes this cast throw, and an out-of-range i
        // throws as well.
        val campaign = items[i] as FundCampaign
        TvFundPreview(
            card = campaign,
            modifier = Modifier.tvRailItem(navigation, scope, shelf.id, campaign.id.toString()),
            open = remember(state, shelf, campaign, openFund) { FundCampaignOpener(shelf, campaign, openFund, state) },
        )
    }
}
