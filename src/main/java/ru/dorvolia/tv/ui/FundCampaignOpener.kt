/*
 * Wraps opening a fund campaign as a no-argument callback. state.opened receives the shelf, the
 * campaign id as a string, and a lambda that calls openFund.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundCampaign

internal class FundCampaignOpener(
    private val shelf: HomeShelf,
    private val campaign: FundCampaign,
    private val openFund: (FundCampaign) -> Unit,
    private val state: TvHomeState,
) : () -> Unit {
    override fun invoke() = state.opened(shelf, campaign.id.toString()) { openFund(campaign) }
}
