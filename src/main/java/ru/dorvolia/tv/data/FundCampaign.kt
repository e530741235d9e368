/*
 * Holds one campaign's text fields, optional image, region and urgency label, together with its
 * nested financial figures and donation options.
 */
package ru.dorvolia.tv.data

data class FundCampaign(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val summary: String?,
    val imageUrl: String?,
    val region: String?,
    val financial: FundFinancial,
    val donation: TvDonationOptions,
    val urgencyLabel: String?
)
