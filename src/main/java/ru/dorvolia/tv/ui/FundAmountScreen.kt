/*
 * Adapts a flat set of form values and callbacks to the parameter names of another
 * FundAmountScreen overload that takes the same name but a different signature, and adds no
 * behaviour of its own. The raw amount text is parsed once and sent as both a number and the
 * original text. The campaign's quick amounts go through as presets. Two focus requesters are
 * created here and shared with that overload. The consent, support, continue and back inputs are
 * only renamed on the way through.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.FundDonationQuote

/**
 * Keeps no state of its own beyond the two remembered requesters, so the caller must store the
 * text, flags and quote and recompose this function with new values.
 */
@Composable
fun FundAmountScreen(
    campaign: FundCampaign,
    amountText: String,
    consent: Boolean,
    foundationSupport: Boolean,
    quote: FundDonationQuote?,
    quoteLoading: Boolean,
    error: String?,
    onAmountChange: (String) -> Unit,
    onConsentChange: () -> Unit,
    onFoundationSupportChange: () -> Unit,
    onOpenPage: (String, String) -> Unit,
    onBack: () -> Unit,
    onContinue: () -> Unit
) {
    // The form is the preset-grid dialog of FundAmountForm.kt; it takes the typed text and quote as they are
    // and only needs the two document links as the right-hand focus targets.
    val amountValue = amountText.toIntOrNull()
    // Passed on as presetAmounts without filtering or sorting, so the presets appear in whatever
    // order the campaign holds them.
    val quickAmounts = campaign.donation.quickAmounts
    // Both requesters are remembered once for this call site, so every recomposition passes the
    // same two instances as rightRequester and docRequester.
    val offerFocus = remember { FocusRequester() }
    val privacyFocus = remember { FocusRequester() }
    // The named arguments select the other overload. toIntOrNull gives null for an empty text, any
    // non-digit text or a value beyond Int range, while customAmountText still receives the raw
    // text. For example, "750" becomes selectedAmount 750, and "" becomes null. consent becomes
    // agreementChecked, onContinue becomes onRequestQr and onBack becomes onClose.
    FundAmountScreen(
        campaign = campaign,
        presetAmounts = quickAmounts,
        selectedAmount = amountValue,
        customAmountText = amountText,
        quote = quote,
        quoteLoading = quoteLoading,
        agreementChecked = consent,
        supportChecked = foundationSupport,
        errorMessage = error,
        rightRequester = offerFocus,
        docRequester = privacyFocus,
        onAmountChange = onAmountChange,
        onAgreementToggle = onConsentChange,
        onSupportToggle = onFoundationSupportChange,
        onDocumentOpen = onOpenPage,
        onRequestQr = onContinue,
        onClose = onBack,
    )
}
