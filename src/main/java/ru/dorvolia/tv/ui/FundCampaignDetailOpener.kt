/*
 * Function object passing each given campaign and the held router to openFund.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundCampaign

internal class FundCampaignDetailOpener(private val router: TvRouter) : (FundCampaign) -> Unit {
    override fun invoke(campaign: FundCampaign) {
        openFund(router, campaign)
    }
}
