/*
 * Requests a payment link from FundApi for a campaign and donation quote.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.FundDonationQuote
import ru.dorvolia.tv.data.FundPaymentLink

/**
 * Passes only the campaign's id and title.
 */
internal suspend fun createFundPaymentLink(
    api: FundApi,
    campaign: FundCampaign,
    quote: FundDonationQuote,
): FundPaymentLink = api.createPaymentLink(campaign.id, campaign.title, quote)
