/*
 * Fetches a campaign's detail from FundApi, passing only the campaign's id.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.FundDetail

internal suspend fun loadFundDetail(api: FundApi, campaign: FundCampaign): FundDetail =
    api.loadDetail(campaign.id)
