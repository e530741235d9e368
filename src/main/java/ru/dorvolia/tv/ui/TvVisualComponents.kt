/*
 * Provides two Compose for TV pieces: a one-line bold heading for library screens and a clickable
 * card that promotes a fund campaign. The card has two forms: a full form, 200dp tall and full
 * width, and a compact form whose height is TvCompactPromotionHeight. The compact flag shrinks
 * every size, padding, font and line limit in the card. Focus is tracked locally for each campaign
 * id and passed to tvFocusTreatment, while tvClickable calls onOpen.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.FundCampaign

/**
 * Height of the compact card. It is public, so code outside this file can use the same value.
 */
val TvCompactPromotionHeight: Dp = 54.dp

@Composable
fun TvLibraryHeading(
    title: String,
    modifier: Modifier = Modifier,
) {
    // The title is cut to one line with an ellipsis, so a long title never wraps the heading.
    Text(
        text = title,
        modifier = modifier,
        color = TvStyle.text,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = TvFonts.heading,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
fun TvFundAdCard(
    campaign: FundCampaign,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Keyed on campaign.id, so if this slot is reused for another campaign the focus flag resets
    // to false instead of carrying over.
    var focused by remember(campaign.id) { mutableStateOf(false) }
    // Compact cards are 54dp tall and only as wide as their content; full cards are 200dp tall and
    // take the full width through the then call below.
    val cardHeight = if (compact) TvCompactPromotionHeight else 200.dp
    val horizontalPadding = if (compact) 5.dp else 14.dp
    // The test tag includes the campaign id, so each card can be found on its own in tests.
    // onFocusChanged writes the flag that tvFocusTreatment reads on the next recomposition.
    Row(
        modifier = modifier
            .testTag("tv-fund-ad-${campaign.id}")
            .then(if (compact) Modifier else Modifier.fillMaxWidth())
            .height(cardHeight)
            .tvFocusTreatment(focused, TvFocusKind.CARD)
            .clip(RoundedCornerShape(14.dp))
            .background(TvStyle.surface.copy(alpha = 0.9f))
            .onFocusChanged { focused = it.isFocused }
            .tvClickable(onClick = onOpen)
            .padding(horizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image slot is 36dp wide in compact mode and 128dp otherwise. It spans the row
        // height, and the raised background shows around the poster.
        Box(
            modifier = Modifier
                .width(if (compact) 36.dp else 128.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(9.dp))
                .background(TvStyle.raised),
        ) {
            RemotePoster(campaign.imageUrl)
        }
        // weight(1f) gives the text column all the width left after the image slot and its start
        // padding.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = if (compact) 7.dp else 16.dp),
        ) {
            Text(
                text = "НУЖНА ВАША ПОМОЩЬ",
                color = TvStyle.gold,
                fontSize = if (compact) 8.sp else 10.sp,
                fontFamily = TvFonts.menu,
                letterSpacing = 1.sp,
                lineHeight = if (compact) 10.sp else 13.sp,
                maxLines = 1,
            )
            Text(
                text = campaign.title,
                modifier = Modifier.padding(top = if (compact) 1.dp else 5.dp),
                color = TvStyle.text,
                fontSize = if (compact) 12.sp else 20.sp,
                fontFamily = TvFonts.heading,
                lineHeight = if (compact) 14.sp else 24.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (compact) 1 else 2,
            )
            (campaign.summary ?: campaign.subtitle ?: campaign.region)?.let {
                // Shows the first non-null of summary, subtitle and region. For example, if
                // summary is null and subtitle is set, the subtitle is shown. If all three are
                // null, no line is drawn.
                Text(
                    text = it,
                    modifier = Modifier.padding(top = if (compact) 1.dp else 5.dp),
                    color = TvStyle.muted,
                    fontSize = if (compact) 9.sp else 12.sp,
                    lineHeight = if (compact) 11.sp else 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (compact) 1 else 3,
                )
            }
            // The call-to-action line is shown only in the full card. The compact card stops after
            // its single-line title and secondary text.
            if (!compact) {
                Text(
                    text = "Помочь через СБП  →",
                    modifier = Modifier.padding(top = 8.dp),
                    color = TvStyle.goldSoft,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
