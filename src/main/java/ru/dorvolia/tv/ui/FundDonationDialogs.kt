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

@Composable
fun FundAmountScreen(
    campaign: FundCampaign,
    amountText: String,
    agreed: Boolean,
    foundationSupport: Boolean,
    quote: FundDonationQuote?,
    quoteLoading: Boolean,
    error: String?,
    onAmount: (String) -> Unit,
    onAgreement: () -> Unit,
    onSupport: () -> Unit,
    onLegal: (String, String) -> Unit,
    onBack: () -> Unit,
    onCreate: () -> Unit
) {
    // This is null for an empty text, for a text holding a comma, and for a value past Int range.
    // Null keeps "Создать и подписать" disabled and shows the hint below the quick amounts.
    val amountValue = amountText.toIntOrNull()
    val quickAmounts = campaign.donation.quickAmounts
    // Keyed on the campaign and its amounts, so there is one requester per quick amount, matched
    // by index. A changed list rebuilds them, while the single requesters below are kept across
    // campaigns.
    val quickRequesters = remember(campaign.id, quickAmounts) { quickAmounts.map { FocusRequester() } }
    val first = remember { FocusRequester() }
    val clearButton = remember { FocusRequester() }
    val keyboard = remember { FocusRequester() }
    val continueButton = remember { FocusRequester() }
    val supportButton = remember { FocusRequester() }
    val agreementButton = remember { FocusRequester() }
    val quickFirst = remember { FocusRequester() }
    // This tracks focus on the amount field. While it is focused, or holds text, the decimal
    // transformation is used; otherwise the plain one leaves the placeholder readable.
    var amountActive by remember { mutableStateOf(false) }
    var quickFocused by remember { mutableStateOf(false) }
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize().background(BlackDialogColor.copy(alpha = 0.96f)), contentAlignment = Alignment.Center) {
            // Below 1000 dp of width the panel takes 96% of the width with tighter padding.
            // Otherwise it takes half the width, and 520 dp is the upper bound passed to widthIn.
            val compactWidth = maxWidth < 1000.dp
            val compactHeight = maxHeight < 720.dp
            val panelWidth = if (compactWidth) maxWidth - 24.dp else 520.dp
            val panelPadding = if (compactWidth) 18.dp else 22.dp
            Column(
                modifier = Modifier
                    .fillMaxWidth(fraction = if (compactWidth) 0.96f else 0.5f)
                    .widthIn(min = minOf(maxWidth, 360.dp), max = panelWidth)
                    .heightIn(max = maxHeight - 24.dp)
                    .background(CardColor, RoundedCornerShape(8.dp))
                    .padding(panelPadding)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(if (compactHeight) 10.dp else 12.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(
                        campaign.donation.title,
                        style = MaterialTheme.typography.headlineSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "Зарплата сотрудников не закрывается этой суммой: остальное покрывается родительскими подписками.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MutedColor,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TvTextField(
                        value = amountText,
                        onValueChange = onAmount,
                        label = "Сумма",
                        placeholder = "586",
                        modifier = Modifier.weight(1f).focusRequester(keyboard).focusProperties { down = quickFirst },
                        maxLines = 1,
                        singleLine = true,
                        visualTransformation = if (amountActive || amountText.isNotBlank()) {
                            DecimalVisualTransformation
                        } else {
                            PlainVisualTransformation
                        },
                        leadingIcon = { Text("₽", color = MutedColor, style = MaterialTheme.typography.titleLarge) },
                        trailingIcon = {
                            Text(
                                "₽",
                                color = if (amountValue != null) AccentColor else MetaColor,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold
                            )
                        },
                        androidKeyboardVisibleWhileFocused = true,
                        onFocusChanged = { amountActive = it },
                        requester = keyboard,
                        contentDescription = "Сумма взноса в рублях",
                        onNumericKey = { key ->
                            val updated = when (key) {
                                in '0'..'9' -> amountText.plus(key)
                                '.' -> amountText.plus(',')
                                ',' -> amountText.plus(',')
                                else -> amountText
                            }
                            val normalized = updated.toDonationAmountDigits()
                            if (normalized != amountText && normalized.length <= 8) onAmount(normalized)
                        },
                        onDelete = { if (amountText.isNotEmpty()) onAmount(amountText.dropLast(1)) },
                        onClear = { if (amountText.isNotEmpty()) onAmount("") }
                    )
                    // Unlike onClear, this button sends an empty amount even when the field is
                    // already empty.
                    TvButton("Очистить", onClick = { onAmount("") }, modifier = Modifier.width(118.dp).focusRequester(clearButton))
                }
                Text(
                    "Налог с комиссии взимается не только при зачислении, но и при возврате.",
                    style = MaterialTheme.typography.labelMedium,
                    color = AccentColor,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MetaColor, maxLines = 5, overflow = TextOverflow.Ellipsis) }
                Text("Быстрая сумма", style = MaterialTheme.typography.labelMedium, color = if (quickFocused) AccentColor else MutedColor)
                // The focus group lets the D-pad enter the row as a unit. hasFocus lights the
                // caption whenever any quick button holds focus.
                Row(
                    modifier = Modifier.fillMaxWidth().onFocusChanged { quickFocused = it.hasFocus }.focusGroup(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // At most six quick buttons are drawn. Picking one sends its value as plain
                    // digits, replacing whatever was typed.
                    quickAmounts.take(6).forEachIndexed { amountIndex, value ->
                        val selected = amountValue == value
                        TvButton(
                            text = "$value ₽",
                            style = FundTvButtonStyle.Default,
                            onClick = { onAmount(value.toString()) },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 42.dp)
                                .focusRequester(quickRequesters[amountIndex])
                                .then(if (amountIndex == 0) Modifier.focusRequester(quickFirst) else Modifier)
                                .focusProperties {
                                    // Left from the first quick amount returns to the amount
                                    // field.
                                    if (amountIndex == 0) left = keyboard
                                    // Right from the button at quickAmounts.lastIndex goes to the
                                    // support toggle when a foundation exists, otherwise back to
                                    // the amount field.
                                    if (amountIndex == quickAmounts.lastIndex) {
                                        right = if (campaign.foundation != null) supportButton else keyboard
                                    }
                                },
                            selected = selected,
                            contentDescription = "Быстро выбрать $value рублей"
                        )
                    }
                }
                // The rounding toggle exists only for campaigns with a foundation. When there are
                // no quick amounts, up leads to the amount field.
                campaign.foundation?.let {
                    TvButton(
                        "Помочь фонду простым округлением до 10 ₽",
                        style = FundTvButtonStyle.Default,
                        onClick = onSupport,
                        selected = foundationSupport,
                        contentDescription = "Добавлять простое округление до 10 рублей",
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 42.dp)
                            .focusRequester(supportButton)
                            .focusProperties { up = quickRequesters.lastOrNull() ?: keyboard }
                    )
                }
                // The agreement can be toggled only when the campaign has a bankOffer. The
                // missing-agreement note wins over the foundation note. That note reads foundation
                // with !!, so foundationSupport must be true only when campaign.foundation is set,
                // or this throws.
                TvButton(
                    text = "Соглашение с банком",
                    style = FundTvButtonStyle.Default,
                    onClick = onAgreement,
                    selected = agreed,
                    modifier = Modifier.fillMaxWidth().focusRequester(agreementButton),
                    contentDescription = "Подтвердить соглашение с банком о платежных данных и средствах",
                    enabled = campaign.bankOffer != null,
                    supportingText = when { !agreed -> "Нужно подтверждение для зачисления"; foundationSupport -> "Будет добавлено ${formatMoney(campaign.foundation!!.roundTo)} фонду"; else -> null }
                )
                if (amountValue == null) Text("Для создания взноса нужно подтверждение.", style = MaterialTheme.typography.bodySmall, color = MutedColor, maxLines = 4, overflow = TextOverflow.Ellipsis)
                QuoteBlock(quote, loading = quoteLoading, emptyText = fundStatusText(campaign.moderation.status), fundFeeIncluded = foundationSupport)
                Row(
                    modifier = Modifier.fillMaxWidth().focusGroup(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // While the amount does not parse, Create is disabled, so right from Close
                    // goes to the amount field instead.
                    TvButton(
                        text = "Закрыть",
                        style = FundTvButtonStyle.Secondary,
                        onClick = onBack,
                        modifier = Modifier.weight(1f).focusRequester(first).focusProperties { right = if (amountValue == null) keyboard else continueButton },
                        contentDescription = "Закрыть создание взноса"
                    )
                    // Create needs both a parsed amount and the agreement. It shows loading while
                    // the quote is being recalculated.
                    TvButton(
                        "Создать и подписать",
                        onClick = onCreate,
                        loading = quoteLoading,
                        enabled = amountValue != null && agreed,
                        modifier = Modifier.weight(2f).focusRequester(continueButton).focusProperties { left = first },
                        contentDescription = "Создать взнос и подписать чек Контур"
                    )
                }
            }
        }
    }
}

@Composable
private fun QuoteBlock(quote: FundDonationQuote?, loading: Boolean, emptyText: String, fundFeeIncluded: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WhiteColor.copy(alpha = 0.06f), RoundedCornerShape(8.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text("Стоимость", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold)
        // Loading is checked first, so a stale quote is hidden while a new one is computed. With
        // no quote, the campaign's moderation status text is shown instead.
        when {
            loading -> Text("Считаем комиссию...", color = MutedColor, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            quote == null -> Text(emptyText, color = MutedColor, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            else -> {
                Text("Сумма взноса: ${formatMoney(quote.amount)}", color = MutedColor, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The support line appears only for a positive support amount. Its wording depends
                // on whether rounding for the foundation was chosen.
                if (quote.supportAmount > 0) {
                    val label = if (fundFeeIncluded) "в том числе поддержка фонда"
                    else "поддержка фонда"
                    Text("Добавляется $label: ${formatMoney(quote.supportAmount)}", color = MutedColor, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Text("Комиссия эквайринга: ${formatMoney(quote.bankFee)}", color = MutedColor, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("Плательщик подписывает чек на: ${formatMoney(quote.totalPayment)}", color = WhiteColor, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, maxLines = 3, overflow = TextOverflow.Ellipsis)
                Text(
                    "Оплаченная комиссия, возврат и оспоренный платеж при наличии успешных переводов создают отдельный счет. Средства с него должны возвращаться тем же способом или безвозмездно фонду; неликвид фиксируется компанией по акту.",
                    color = MutedColor,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
