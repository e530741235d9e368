/*
 * Builds the consent panel for a donation: a heading and explanation, the foundation-support
 * toggle, the quote label, the confirm and cancel actions, and a column of documents on the right.
 * The caller owns the support and loading flags, the amount, the quote and all four
 * FocusRequesters; this code only arranges them and passes each press back. Explicit
 * focusProperties link the support row, the confirm button and the document column for D-pad
 * movement.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.FundDonationQuote

/**
 * Stateless consent dialog: the support flag and loading flag come from the caller, and each
 * press is reported back through a callback.
 */
@Composable
internal fun FundConsentContent(
    campaign: FundCampaign,
    quote: FundDonationQuote?,
    supportChecked: Boolean,
    loading: Boolean,
    amount: Int?,
    onSupportToggle: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onConsentDocument: (title: String, url: String) -> Unit,
    consentFocus: FocusRequester,
    documentFocus: FocusRequester,
    linkFocus: FocusRequester,
    supportFocus: FocusRequester,
) {
        // Modifier order matters: clipping before background keeps the ink fill inside fundShape,
        // and padding after background keeps the 24dp inset within the filled area.
        Column(
            modifier = Modifier
                .width(760.dp)
                .clip(fundShape)
                .background(fundInk)
                .padding(24.dp)
        ) {
            Text(
                "Согласие с условиями",
                color = fundWhite,
                fontSize = 25.sp,
                fontFamily = TvFonts.heading
            )
            Spacer(Modifier.height(16.dp))

            // The left column has weight 1f, so it takes whatever width the document column
            // leaves, with a 24dp gap between them.
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Чтобы продолжить, подтвердите согласие с договором пожертвования (офертой) и обработкой персональных данных.",
                        color = fundWhite,
                        fontSize = 17.sp,
                        lineHeight = 25.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    FundSupportRow(
                        supportChecked,
                        onSupportToggle,
                        Modifier
                            .testTag("tv-consent-foundation-support")
                            .focusRequester(supportFocus)
                            .focusProperties {
                                // Pressing down moves from the toggle to the confirm button, and
                                // pressing right jumps to the document column, instead of relying
                                // on geometric focus search.
                                down = consentFocus
                                right = documentFocus
                            }
                    )
                    // The quote, loading flag, amount and support flag are handed over unchanged;
                    // how they are rendered depends on FundQuoteLabel.
                    FundQuoteLabel(quote, loading, amount, supportChecked)
                    Spacer(Modifier.height(18.dp))

                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        FundAction(
                            "Согласен, продолжить",
                            onConfirm,
                            Modifier
                                .focusRequester(consentFocus)
                                .focusProperties {
                                    // Because down points back at consentFocus, pressing down on
                                    // the confirm button leaves focus where it is. Pressing up
                                    // returns to the support toggle.
                                    down = consentFocus
                                    up = supportFocus
                                    right = documentFocus
                                }
                        )
                        // Cancel uses the secondary style and has no focus requester or focus
                        // links of its own.
                        FundAction("Отмена", onCancel, secondary = true)
                    }
                }

                // The document column receives consentFocus as well as its own two requesters, so
                // it has a target for moving back to the confirm button. Document presses are
                // reported through onConsentDocument with a title and url.
                FundDocumentColumn(
                    campaign,
                    documentFocus,
                    linkFocus,
                    consentFocus,
                    onConsentDocument,
                )
            }
        }

        // Start with the confirm button focused.
        // Retried over a few frames: on the first one the dialog's window cannot take focus yet.
        LaunchedEffect(Unit) { tvInitialFocus(consentFocus) {} }
}
