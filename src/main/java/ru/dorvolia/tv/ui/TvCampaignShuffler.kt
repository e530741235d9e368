/*
 * Calls loadCampaigns(0, 40), keeps items whose donation is available, and returns them shuffled.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundCampaign

internal class TvCampaignShuffler(private val fundApi: FundApi) {
    fun load(): List<FundCampaign> = fundApi.loadCampaigns(0, 40)
        .items
        .filter { item -> item.donation.available }
        .shuffled()
}
