/*
 * Holds small donation-flow widgets that share the fund colour and font values and keep no state
 * of their own. A loading dialog cannot be dismissed, so its lifetime rests entirely on the caller
 * composing it. A quote label picks one of three texts from a quote, a loading flag, an amount and
 * a support flag. A document column shows the offer and privacy links only when their URLs exist,
 * and wires their focus to caller-supplied requesters. An agreement row puts fixed texts on the
 * generic check row.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

import java.math.BigDecimal

import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.FundDonationQuote

/**
 * Takes no parameters, so there is no progress or cancel hook, and a caller can only show it or
 * remove it.
 */
@Composable
fun FundPaymentLoadingDialog() {
    // Back press, outside clicks and the dismiss callback all do nothing, so the dialog stays
    // until the caller stops composing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // The fixed 520 by 142 dp box minus 34 dp of padding on every side leaves 452 by 74 dp for
        // the placeholder, which is centred in that space.
        Box(
            Modifier
                .size(520.dp, 142.dp)
                .background(fundPanel, RoundedCornerShape(12.dp))
                .border(1.dp, TvStyle.line, RoundedCornerShape(12.dp))
                .padding(34.dp),
            contentAlignment = Alignment.Center
        ) {
            // fillMaxWidth stretches the placeholder across the full 452 dp inner width.
            TvLoadingPlaceholder("Подготавливаем защищённую оплату…", Modifier.fillMaxWidth())
        }
    }
}

/**
 * A quote for 500 with support on counts as stale when the amount is 500 and support is off, so
 * the label then falls to the loading or prompt branch. A null amount never matches a quote whose
 * base amount is set.
 */
@Composable
fun FundQuoteLabel(quote: FundDonationQuote?, loading: Boolean, amount: Int?, support: Boolean) {
    // A quote counts only if it matches the current amount and support choice, so a quote left
    // from an earlier selection never shows a stale total.
    val exactQuote = quote?.takeIf { it.baseAmountRub == amount && it.foundationSupport == support }
    when {
        // chargedKopeks is used as the unscaled value with scale 2, so 150075 becomes 1500.75
        // before money formats it.
        exactQuote != null -> Text(
            "К оплате: ${money(BigDecimal.valueOf(exactQuote.chargedKopeks, 2))}",
            color = fundAccent,
            fontSize = 15.sp,
            modifier = Modifier.padding(top = 7.dp)
        )
        // The loading state is checked only when no matching quote exists, so a ready total takes
        // precedence.
        loading -> TvLoadingPlaceholder(
            text = "Проверяем сумму оплаты…",
            fontSize = 15.sp,
            modifier = Modifier.padding(top = 7.dp)
        )
        else -> Text(
            "Выберите сумму пожертвования",
            color = fundAccent,
            fontSize = 15.sp,
            modifier = Modifier.padding(top = 7.dp)
        )
    }
}

/**
 * offerFocus and privacyFocus are attached to the two links, and mainFocus is only used as the
 * left target, so pressing left from either link returns to it.
 */
@Composable
fun FundDocumentColumn(
    campaign: FundCampaign,
    offerFocus: FocusRequester,
    privacyFocus: FocusRequester,
    mainFocus: FocusRequester,
    onLegal: (String, String) -> Unit
) {
    // The fixed 145 dp width keeps the column narrow beside the weighted main column of the
    // caller's row.
    Column(
        Modifier
            .width(145.dp)
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("ДОКУМЕНТЫ", color = fundMuted, fontSize = 10.sp, fontFamily = TvFonts.menu, letterSpacing = 1.sp)
        // Each link appears only when its URL is present, and it passes that URL to the handler.
        campaign.donation.offerUrl?.let {
            // Up points at the offer link itself, so pressing up on the top link keeps focus
            // there, and down moves to the privacy link.
            FundLegalLink(
                "Оферта",
                Modifier
                    .focusRequester(offerFocus)
                    .focusProperties { left = mainFocus; down = privacyFocus; up = offerFocus }
            ) { onLegal("Оферта", it) }
        }
        // The privacy URL is checked on its own, so the privacy link can appear without the offer
        // link and the other way round.
        campaign.donation.privacyUrl?.let {
            // Down points at the privacy link itself, so pressing down on the bottom link keeps
            // focus there, and up moves to the offer link.
            FundLegalLink(
                "Политика данных",
                Modifier
                    .focusRequester(privacyFocus)
                    .focusProperties { left = mainFocus; down = privacyFocus; up = offerFocus }
            ) { onLegal("Политика данных", it) }
        }
        // This note is always shown, even when neither URL is present and no link is drawn.
        Text("Документы открываются отдельно", color = fundMuted, fontSize = 11.sp, lineHeight = 17.sp)
    }
}

/**
 * The title and subtitle are fixed, and agreed and onToggle go straight to the check row, so the
 * caller owns the checked state.
 */
@Composable
fun FundAgreementRow(
    agreed: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is forwarded unchanged, which lets callers attach focus requesters and
    // test tags to the row.
    FundCheckRow(
        "Согласен с условиями",
        "Оферта и обработка персональных данных",
        agreed,
        onToggle,
        modifier
    )
}
