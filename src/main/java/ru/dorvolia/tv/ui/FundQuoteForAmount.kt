package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundDonationQuote

/**
 * Unlike loadFundQuote, amount may be null and support is a plain value.
 */
internal suspend fun loadFundQuoteForAmount(
    api: FundApi,
    amount: Int?,
    support: Boolean,
): FundDonationQuote = api.quote(amount, support)
