/*
 * Binds a TvRouter into a callback that passes each FundCampaign to openFund.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundCampaign

private class OpenFundRef23(
    private val router: TvRouter,
) : Function1<FundCampaign, Unit> {
    override fun invoke(campaign: FundCampaign) = openFund(
        router,
        campaign,
    )
}
