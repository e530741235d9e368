package ru.dorvolia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.FundDonationQuote

// Accepts up to seven digits; any other character leaves the amount unchanged.
internal fun acceptAmountDigits(onChange: (String) -> Unit, edited: MutableState<Boolean>, value: String) {
    // Input longer than seven characters is dropped whole, not truncated.
    if (value.length <= 7) {
        for (char in value) {
            if (char !in '0'..'9') return
        }
        setFlag(edited, true)
        // An empty value clears the edited flag and is never passed to onChange, so the caller
        // keeps its previous amount.
        if (value.length > 0) {
            onChange(value)
        } else {
            setFlag(edited, false)
        }
    }
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun digitKey(onChange: (String) -> Unit, n: Int) {
    onChange(n.toString())
}

// Keypad keys sit in rows of three; the last column and the last key move right to rightFocus.
private fun FocusProperties.keypadFocus(
    keys: List<FocusRequester>,
    index: Int,
    aboveFocus: FocusRequester,
    belowFocus: FocusRequester,
    column: Int,
    items: List<*>,
    rightFocus: FocusRequester,
) {
    // The first row (index 0..2) falls back to aboveFocus, and any key with nothing three places
    // on falls back to belowFocus.
    up = keys.getOrNull(index - 3) ?: aboveFocus
    down = keys.getOrNull(index + 3) ?: belowFocus
    if (column == 2 || index == items.lastIndex) {
        right = rightFocus
    }
}

@Composable
fun FundConsentDialog(
    campaign: FundCampaign,
    amount: Int?,
    support: Boolean,
    quote: FundDonationQuote?,
    loading: Boolean,
    onSupport: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onLegal: (String, String) -> Unit,
) {
    // Remembered so the same requesters survive recomposition.
    val consentFocus = remember { FocusRequester() }
    val documentFocus = remember { FocusRequester() }
    val linkFocus = remember { FocusRequester() }
    val supportFocus = remember { FocusRequester() }
    // usePlatformDefaultWidth = false lets the content set its own width instead of the platform
    // dialog width.
    // Back or an outside dismiss is handled exactly like pressing Cancel.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        FundConsentContent(campaign = campaign, linkFocus = linkFocus, supportFocus = supportFocus, consentFocus = consentFocus, onConsentDocument = onLegal, supportChecked = support, onSupportToggle = onSupport, documentFocus = documentFocus, quote = quote, loading = loading, amount = amount, onConfirm = onConfirm, onCancel = onCancel)
    }
}
