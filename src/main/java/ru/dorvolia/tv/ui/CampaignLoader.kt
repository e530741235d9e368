/*
 * Fetches the fund campaign that belongs to one saved entry, passing the entry's id to the API as
 * a Long.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvSavedEntry

internal class CampaignLoader(
    private val fundApi: FundApi,
    private val entry: TvSavedEntry
) {
    suspend fun campaign(): FundCampaign = fundApi.campaign(entry.id.toLong())
}
