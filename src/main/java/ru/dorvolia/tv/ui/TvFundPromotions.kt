package ru.dorvolia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import ru.dorvolia.tv.data.FundCampaign

/**
 * The campaign list for the membership overlay. Empty by default.
 */
val LocalTvFundPromotions: ProvidableCompositionLocal<List<FundCampaign>> =
    staticCompositionLocalOf<List<FundCampaign>> { emptyList() }

private val tvFundSeeds = java.util.WeakHashMap<Any, Int>()

/**
 * A stable pick per list: the first banner starts at a random position in the list and
 * the rest follow round-robin, so the run rotates through every position. Returns null
 * when the list is empty.
 */
@Composable
fun rememberTvFundPromotion(listState: Any): (Int) -> FundCampaign? {
    // The pick is rebuilt only when the campaign list changes, so banners keep their campaigns
    // across recompositions. The seed is kept per list state, which outlives the screen that the
    // shell disposes while a campaign is open, so Back finds the same card.
    val campaigns = LocalTvFundPromotions.current
    val seed = remember(listState, campaigns) {
        // An empty list keeps seed 0, since random() on an empty range throws.
        if (campaigns.isEmpty()) 0 else tvFundSeeds.getOrPut(listState) { campaigns.indices.random() } % campaigns.size
    }
    // With 3 campaigns and seed 2, indices 0, 1, 2 give campaigns 2, 0, 1.
    return remember(campaigns, seed) {
        { index: Int ->
            if (campaigns.isEmpty()) null else campaigns[(seed + index) % campaigns.size]
        }
    }
}
