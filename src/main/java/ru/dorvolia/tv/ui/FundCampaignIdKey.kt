/*
 * Keys a fund campaign by its id as a string, the same form that FundCampaignOpener passes to
 * state.opened.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundCampaign

private object FundCampaignIdKey : (FundCampaign) -> String {
    override fun invoke(campaign: FundCampaign): String = campaign.id.toString()
}
