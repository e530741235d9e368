package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundCampaign

internal class FundCampaignOpener(private val router: TvRouter) : (FundCampaign) -> Unit {
    /**
     * Plain adapter so openFund fits a (FundCampaign) -> Unit parameter.
     */
    override fun invoke(campaign: FundCampaign) {
        openFund(router, campaign)
    }
}
