/*
 * Requests a donation quote, reading the support flag from shared state when the call runs.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundDonationQuote

internal suspend fun loadFundQuote(
    api: FundApi,
    amount: Int,
    foundationSupport: MutableState<Boolean>,
): FundDonationQuote = api.quote(amount, foundationSupport.value)
