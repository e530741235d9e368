/*
 * Renders a TV donation dialog where the user picks or types an amount, ticks the agreement and
 * optional foundation-support boxes, sees a quote and requests a payment QR, beside a column of
 * campaign documents. It also holds a document reading panel and small amount helpers. All data
 * arrives as parameters and every change leaves through callbacks, so the caller owns the amount,
 * checkbox and quote state while the composables keep only focus and edit flags. D-pad navigation
 * is wired by hand: each control gets a FocusRequester and focusProperties naming its neighbours,
 * and Right leads to the caller's rightRequester.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.FundDonationQuote

/**
 * Picks a page index from where the selected preset sits among the campaign's quick amounts. With
 * support ticked it returns the number of presets. Otherwise a preset at index 3 or later gives
 * index minus 2, and anything earlier gives 0. Example with quick amounts 100, 300, 500, 1000,
 * 2000: selected 1000 sits at index 3 and yields 1, while selected 300 yields 0.
 */
private fun promoOpenPage(campaign: FundCampaign, selectedAmount: Int?, supportChecked: Boolean): Int {
    val presetIds = campaign.donation.quickAmounts.map { amount -> amount.toString() }
    // A selected amount that is null or not among the presets falls back to index 1, which lands
    // in the else branch and gives 0.
    val presetIndex = presetIds
        .indexOfFirst { id -> id.toIntOrNull() == selectedAmount }
        .takeIf { index -> index >= 0 }
        ?: 1
    return when {
        supportChecked -> presetIds.size
        presetIndex >= 3 -> presetIndex - 2
        else -> 0
    }
}

/**
 * Keeps only the characters Char.digitToIntOrNull accepts as decimal digits and appends their
 * numeric values, so "1 500 ₽" becomes "1500" and digits from other Unicode scripts come out as
 * ASCII digits. Input with no digits gives an empty string.
 */
private fun normalizedDigits(value: String): String {
    val digits = StringBuilder()
    for (char in value) {
        char
            .digitToIntOrNull()
            ?.let(digits::append)
    }
    return digits.toString()
}

/**
 * A typed amount wins only when it parses as an Int and lies within minAmount..maxAmount
 * inclusive. Otherwise the preset selection is returned, and that may itself be null.
 */
private fun donationAmount(
    selectedAmount: Int?,
    customAmountDigits: String,
    minAmount: Int,
    maxAmount: Int,
): Int? {
    // Empty text, text too long for an Int and values outside the range all become null here.
    // Example with range 100..500000: "50" is rejected and selectedAmount is used, while "700" is
    // taken as 700.
    val customAmount = customAmountDigits.toIntOrNull()
        ?.takeIf { amount ->
            amount in minAmount..maxAmount
        }
    return customAmount ?: selectedAmount
}

/**
 * The left column holds the amount field, preset grid, checkboxes, quote and buttons, and the
 * documents column sits on the right. customAmountText is shown as given. Typed text goes through
 * acceptAmountDigits to onAmountChange, and presets call onAmountChange with their number. New
 * values appear only once the caller passes them back in.
 */
@Composable
fun FundAmountScreen(
    campaign: FundCampaign,
    presetAmounts: List<Int>,
    selectedAmount: Int?,
    customAmountText: String,
    quote: FundDonationQuote?,
    quoteLoading: Boolean,
    agreementChecked: Boolean,
    supportChecked: Boolean,
    errorMessage: String?,
    rightRequester: FocusRequester,
    docRequester: FocusRequester,
    onAmountChange: (String) -> Unit,
    onAgreementToggle: () -> Unit,
    onSupportToggle: () -> Unit,
    onDocumentOpen: (String, String) -> Unit,
    onRequestQr: () -> Unit,
    onClose: () -> Unit,
) {
    val qrRequester = remember { FocusRequester() }
    val agreementRequester = remember { FocusRequester() }
    val supportRequester = remember { FocusRequester() }
    val amountRequester = remember { FocusRequester() }
    val closeRequester = remember { FocusRequester() }
    // Keyed on presetAmounts so the list always has one requester per preset, because the grid
    // below indexes it by preset position.
    val presetRequesters = remember(presetAmounts) { presetAmounts.map { FocusRequester() } }
    // True while the amount field holds focus. Together with amountEdited it decides whether the
    // field shows the placeholder or the caller's text.
    var amountFocused by remember { mutableStateOf(false) }
    // Kept as a state holder as well as a delegate because acceptAmountDigits receives the holder
    // itself. Whatever it writes there is read back here by the field and its placeholder.
    val amountEditedState = remember { mutableStateOf(false) }
    var amountEdited by amountEditedState

    // Dismissing the dialog, for example with the Back key, runs the same onClose as the close
    // button.
    Dialog(onDismissRequest = onClose) {
        // Vertical scrolling keeps the lower controls reachable when the content is taller than
        // the dialog window.
        Column(
            modifier = Modifier
                .width(820.dp)
                .clip(fundShape)
                .background(fundInk)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // Kept to a single line with ellipsis so a long campaign title cannot push the rest of
            // the layout down.
            Text(
                "Помочь: " + campaign.title,
                color = fundWhite,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TvFonts.heading,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                "СБП · Банк ВТБ · без комиссии",
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                color = fundAccent,
                fontSize = 13.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // Takes the width left over by the documents column on the right.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                    ) {
                        BasicTextField(
                            // A freshly focused field starts empty until the user types
                            value = if (amountFocused && !amountEdited) "" else customAmountText,
                            onValueChange = { value ->
                                // Only up to seven digits get through; other input leaves the amount as it was.
                                acceptAmountDigits(onAmountChange, amountEditedState, value)
                            },
                            modifier = Modifier
                                .testTag("tv-donation-amount")
                                .width(210.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(fundPanelLight)
                                .focusRequester(amountRequester)
                                .focusProperties {
                                    // With no presets, Down skips straight to the agreement row.
                                    down = presetRequesters.firstOrNull() ?: agreementRequester
                                    right = rightRequester
                                }
                                .onFocusChanged { state ->
                                    if (state.isFocused != amountFocused) {
                                        // Any gain or loss of focus clears the edited flag.
                                        // Re-entering the field shows it blank with the
                                        // placeholder again, and leaving it shows the caller's
                                        // text.
                                        amountEdited = false
                                    }
                                    amountFocused = state.isFocused
                                }
                                .padding(horizontal = 15.dp, vertical = 10.dp),
                            textStyle = TextStyle(color = fundWhite, fontSize = 21.sp, fontFamily = TvFonts.body),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            decorationBox = { inner ->
                                Box {
                                    // The placeholder appears under the same condition that blanks
                                    // the field value, so it is not drawn over typed digits.
                                    if (amountFocused && !amountEdited) {
                                        Text("Другая сумма, ₽", color = fundMuted, fontSize = 17.sp)
                                    }
                                    inner()
                                }
                            },
                        )
                        Text(
                            "Сумма пожертвования\nОт " + money(campaign.donation.minAmountRub) +
                                " до " + money(campaign.donation.maxAmountRub),
                            color = fundMuted,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Presets are laid out three per row, and the last row may hold fewer.
                    presetAmounts.chunked(3).forEachIndexed { rowIndex, rowAmounts ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 7.dp),
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                        ) {
                            // Each preset's flat position is rebuilt from row and column, so row
                            // 1, column 1 is preset 4. That position picks its requester and its
                            // neighbours.
                            rowAmounts.forEachIndexed { column, amount ->
                                val index = rowIndex * 3 + column
                                // Pressing a preset reports its amount as text through
                                // onAmountChange, the same path typing takes. It is marked
                                // selected when it equals selectedAmount.
                                FundAction(
                                    money(amount),
                                    { onAmountChange(amount.toString()) },
                                    Modifier
                                        .weight(1f)
                                        .focusRequester(presetRequesters[index])
                                        .focusProperties {
                                            // Up from the first row returns to the amount field.
                                            // From later rows it goes to the preset directly
                                            // above, at index minus 3.
                                            up = if (index < 3) amountRequester else presetRequesters[index - 3]
                                            // Down goes to the preset three places on, or to the
                                            // agreement row when none exists. With five presets,
                                            // preset 1 goes down to 4, while presets 2, 3 and 4 go
                                            // to the agreement row.
                                            down = presetRequesters.getOrNull(index + 3) ?: agreementRequester
                                            // Only the right-hand column and the last preset hand
                                            // Right to the documents side. Other presets keep the
                                            // default move to their neighbour in the row.
                                            if (column == 2 || index == presetAmounts.lastIndex) {
                                                right = rightRequester
                                            }
                                        },
                                    false,
                                    selectedAmount == amount,
                                )
                            }
                        }
                    }
                    FundAgreementRow(
                        agreementChecked,
                        onAgreementToggle,
                        Modifier
                            .focusRequester(agreementRequester)
                            .focusProperties {
                                down = supportRequester
                                // Up returns to the last preset, or to the QR button when there
                                // are no presets.
                                up = presetRequesters.lastOrNull() ?: qrRequester
                                right = rightRequester
                            },
                    )
                    FundSupportRow(
                        supportChecked,
                        onSupportToggle,
                        Modifier
                            .testTag("tv-foundation-support")
                            .focusRequester(supportRequester)
                            .focusProperties {
                                up = agreementRequester
                                // Down from support goes to the QR button, passing over the quote
                                // label.
                                down = qrRequester
                                right = rightRequester
                            },
                    )
                    // The label reads the quote, loading flag, selection and support choice
                    // straight from the parameters.
                    FundQuoteLabel(quote, quoteLoading, selectedAmount, supportChecked)
                    Spacer(Modifier.height(9.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        FundAction(
                            "Получить QR",
                            onRequestQr,
                            Modifier
                                .testTag("tv-donation-qr")
                                .focusRequester(qrRequester)
                                .focusProperties {
                                    // Down points back to the QR button itself, so Down on QR
                                    // leaves focus where it is.
                                    down = qrRequester
                                    up = supportRequester
                                    right = closeRequester
                                },
                        )
                        // Close moves Up and Down the same way QR does, and Right leaves for the
                        // documents side.
                        FundAction(
                            "Закрыть",
                            onClose,
                            Modifier
                                .focusRequester(closeRequester)
                                .focusProperties {
                                    down = qrRequester
                                    up = supportRequester
                                    right = rightRequester
                                },
                            true,
                        )
                    }
                    // Shown under the buttons only when errorMessage is non-null.
                    errorMessage?.let { message ->
                        Text(
                            message,
                            modifier = Modifier.padding(top = 8.dp),
                            color = Color(0xFFFFC6B7),
                            fontSize = 13.sp,
                        )
                    }
                }
                // qrRequester is passed as the payment target, so left from the documents lands on
                // the QR button.
                FundDocumentColumn(campaign, rightRequester, docRequester, qrRequester, onDocumentOpen)
            }
        }
        // Initial focus lands on the QR button. The effect is keyed on campaign.id, so switching
        // campaigns moves focus there again.
        // Retried over a few frames: on the first one the dialog's window cannot take focus yet.
        LaunchedEffect(campaign.id) { tvInitialFocus(qrRequester) {} }
    }
}

/**
 * Shows one document's title and scrollable text with two buttons underneath. Both buttons call
 * onBack, and Up from either returns to docRequester.
 */
@Composable
private fun FundDocumentScreenContent(
    title: String,
    text: String,
    docRequester: FocusRequester,
    backRequester: FocusRequester,
    mainRequester: FocusRequester,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(820.dp)
            .clip(fundShape)
            .background(fundInk)
            .padding(24.dp),
    ) {
        Text(
            title,
            color = fundWhite,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = TvFonts.heading,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // weight(1f) gives the text the height left over by the title and buttons. Its own scroll
        // state lets long text scroll inside that space.
        Text(
            text,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 16.dp)
                .verticalScroll(rememberScrollState()),
            color = fundWhite,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FundAction(
                "Назад",
                onBack,
                Modifier.focusRequester(backRequester).focusProperties { up = docRequester },
            )
            FundAction(
                "К платежу",
                onBack,
                Modifier.focusRequester(mainRequester).focusProperties {
                    // Left from the payment button returns to the back button.
                    left = backRequester
                    up = docRequester
                },
            )
        }
    }
    // Keyed on Unit, so focus moves to the back button once when the panel enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { backRequester.requestFocus() }
}

/**
 * Turns a Left or Right key into a horizontal scroll of scrollState and reports whether the key
 * was handled. A null event or any other key returns false and leaves the event to other handlers.
 */
private fun moveKeyScroll(
    event: androidx.compose.ui.input.key.KeyEvent?,
    scrollState: ScrollState,
    scope: CoroutineScope,
): Boolean {
    val key = event?.key ?: return false
    val direction =
        when (key) {
            Key.DirectionLeft -> -1
            Key.DirectionRight -> 1
            else -> return false
        }
    // scrollBy suspends, so it runs in the given scope. Left scrolls by -220 pixels and Right by
    // +220.
    scope.launch { scrollState.scrollBy(direction * 220f) }
    // Returning true marks the key as handled for the caller.
    return true
}
