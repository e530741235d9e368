/*
 * Holds one page of campaigns as built by FundJson.page.
 */
package ru.dorvolia.tv.data

/**
 * nextOffset is null when no further page follows.
 */
data class FundPage(
    val items: List<FundCampaign>,
    val nextOffset: Int?,
)
