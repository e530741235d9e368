/*
 * Renders the fund screen: a heading, then either a single status message or a two-column
 * focusable grid of campaign cards. After the cards come optional full-width error and loading
 * rows and a donation ticker row. FundList connects focus handling: TvGridReturnMemory supplies a
 * focus requester per campaign id and can restore a remembered grid position, while the grid
 * navigation maps D-pad moves onto item indices. FundCampaignCard draws the poster, texts,
 * progress and money stats, and switches its focus look from its own focused state.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.FundCampaign

@Composable
fun FundList(
    api: FundApi,
    campaigns: List<FundCampaign>,
    restoreId: Long?,
    loading: Boolean,
    error: String?,
    gridState: LazyGridState,
    memory: TvGridReturnMemory,
    onRetry: () -> Unit,
    onOpen: (FundCampaign) -> Unit
) {
    // Requesters are looked up by the id as a string; with an empty list the first id is null and
    // Kotlin's toString turns it into the key "null".
    val firstRequester = memory.focusFor(campaigns.firstOrNull()?.id.toString())
    // columns must stay equal to the GridCells.Fixed(2) used by the grid, or the navigation
    // will skip or wrap rows.
    val navigation = rememberTvGridNavigation(gridState, columns = 2, itemCount = campaigns.size)
    // The first lambda is true only when the grid sits exactly at its top (index 0, offset 0); the
    // second focuses the first card through tvInitialFocus, scrolling to item 0.
    RegisterTvScreen({ gridState.firstVisibleItemIndex == 0 && gridState.firstVisibleItemScrollOffset == 0 }) { tvInitialFocus(firstRequester) { gridState.scrollToItem(0) } }
    // Restarts whenever the first campaign's id or restoreId changes, for example when a reload
    // brings a different list. A pending memory restore takes priority; otherwise the first card
    // is focused only when cards exist and no restoreId was given, so a return to a specific
    // campaign is not overridden by a jump to the top.
    LaunchedEffect(campaigns.firstOrNull()?.id, restoreId) {
        if (memory.pending) memory.restore(gridState)
        else if (campaigns.isNotEmpty() && restoreId == null) tvInitialFocus(firstRequester) { gridState.scrollToItem(0) }
    }

    Column(Modifier.fillMaxSize().padding(top = 20.dp), Arrangement.Top, Alignment.Start) {
        Text("Нужна ваша помощь", Modifier.padding(horizontal = 42.dp), fundWhite, 32.sp, fontWeight = FontWeight.Bold, fontFamily = TvFonts.heading)
        Text("Фонд «Предание» · Каждая история — реальный человек и конкретная цель сбора", Modifier.padding(start = 42.dp, top = 4.dp, bottom = 12.dp), fundMuted, 15.sp)

        // The three message branches apply only while the list is empty; once any card has loaded,
        // loading and error appear as rows inside the grid, so the loaded cards stay visible and
        // focusable.
        when {
            campaigns.isEmpty() && loading -> TvLoadingPlaceholder("Загружаем истории фонда…", Modifier.padding(horizontal = 42.dp))
            campaigns.isEmpty() && error != null -> FundMessage(error, "Повторить", onRetry)
            campaigns.isEmpty() -> FundMessage("Сейчас нет доступных сборов")
            else -> TvFocusGrid(GridCells.Fixed(2), Modifier.fillMaxSize().testTag("tv-fund-grid"), gridState, PaddingValues(start = 42.dp, end = 42.dp, bottom = 42.dp), Arrangement.spacedBy(20.dp), Arrangement.spacedBy(20.dp)) {
                // Items are keyed by campaign id, so ids must be unique as lazy grid keys require.
                // The index feeds the D-pad navigation, and the per-id requester lets the memory
                // focus this exact card later.
                itemsIndexed(campaigns, key = { _, item -> item.id }) { index, item ->
                    FundCampaignCard(
                        item,
                        Modifier
                            .tvGridItem(navigation, index)
                            .focusRequester(memory.focusFor(item.id.toString()))
                    ) { onOpen(item) }
                }
                // maxLineSpan makes these rows cover both columns instead of taking one cell.
                if (error != null) item(span = { GridItemSpan(maxLineSpan) }) { FundGridAction(error, "Повторить", onRetry) }
                if (loading) item(span = { GridItemSpan(maxLineSpan) }) { FundListLoadingFooter() }
                item(key = "donation-ticker", span = { GridItemSpan(maxLineSpan) }) {
                    // Focus search composes this row only for a moment and the list arrives later: pinned, it stays
                    // composed once reached, so its cards are there for the next press.
                    val pins = LocalPinnableContainer.current
                    // A pin is taken only when a pinnable container exists, and it is released on
                    // dispose, so the row can leave composition once its item is removed.
                    DisposableEffect(pins) { val pin = pins?.pin(); onDispose { pin?.release() } }
                    TvDonationTicker(api)
                }
            }
        }
    }
}

@Composable
fun FundCampaignCard(campaign: FundCampaign, modifier: Modifier, onClick: () -> Unit) {
    // Set by onFocusChanged below and read by tvFocusTreatment, so the card's focus look follows
    // its actual focus state.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .testTag("tv-campaign-${campaign.id}")
            .fillMaxWidth()
            .height(228.dp)
            .tvFocusTreatment(focused, TvFocusKind.CARD)
            .background(TvStyle.surface.copy(alpha = .55f), shape)
            .onFocusChanged { focused = it.isFocused }
            .tvClickable(onClick = onClick),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // The poster box keeps a fixed 152 dp width. RemotePoster is called even with a null URL,
        // and the letter fallback is drawn on top only in that case.
        Box(Modifier.width(152.dp).fillMaxHeight().clip(shape).background(fundPanelLight), Alignment.Center) {
            RemotePoster(campaign.imageUrl)
            if (campaign.imageUrl == null) Text("П", color = fundAccent, fontSize = 52.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(16.dp), Arrangement.Top, Alignment.Start) {
            campaign.urgencyLabel?.let {
                Text(it.uppercase(), color = TvStyle.goldSoft, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = TvFonts.menu, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
            }
            Text(campaign.title, color = fundWhite, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = TvFonts.heading, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 20.sp)
            (campaign.summary ?: campaign.subtitle ?: campaign.region)?.let { Spacer(Modifier.height(4.dp)); Text(it, color = fundMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, lineHeight = 16.sp) }
            // This weighted spacer absorbs the leftover height of the 228 dp card, pushing
            // progress and stats to the bottom.
            Spacer(Modifier.weight(1f))
            // The progress bar and its gap appear only when a percentage is known; without it the
            // stats row sits directly at the bottom.
            if (campaign.financial.progressPercent != null) {
                FundProgress(campaign.financial)
                Spacer(Modifier.height(8.dp))
            }
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
                FundCardStat("Собрано", campaign.financial.collected, Modifier.weight(1f))
                // When remaining is null, the collected stat is the only weighted child and spans
                // the whole row.
                campaign.financial.remaining?.let { FundCardStat("Осталось", it, Modifier.weight(1f), fundAccent) }
            }
        }
    }
}

@Composable
fun FundCardStat(label: String, amount: Double, modifier: Modifier = Modifier, color: Color = fundWhite) {
    Column(modifier, Arrangement.Top, Alignment.Start) {
        Text(label, color = fundMuted, fontSize = 10.sp, fontFamily = TvFonts.menu, maxLines = 1)
        // The formatted amount is kept to one line and ellipsized, so long sums cannot push the
        // card taller.
        Text(money(amount), color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Full-width row under the grid while a further page loads; the first page has its own placeholder.
@Composable
fun FundListLoadingFooter() {
    TvLoadingPlaceholder("Загружаем ещё сборы…", Modifier.padding(horizontal = 42.dp, vertical = 18.dp))
}
