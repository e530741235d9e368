/*
 * Loads one page of campaigns, reading the offset state at call time.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundPage

internal suspend fun loadFundPage(api: FundApi, pageOffset: MutableState<Int>): FundPage =
    api.loadCampaigns(pageOffset.value)
