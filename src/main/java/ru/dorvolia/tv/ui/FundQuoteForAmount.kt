package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundDonationQuote

/**
 * Unlike loadFundQuote, support is a plain value, read by the caller before launching.
 */
internal suspend fun loadFundQuoteForAmount(
    api: FundApi,
    amount: Int,
    support: Boolean,
): FundDonationQuote = api.quote(amount, support)
