/*
 * Compose building blocks for fund screens on TV. A web page screen puts a title above an embedded
 * web view. A financial panel shows the amounts, a progress bar and a transferred-amount line.
 * Message and grid blocks show text with an optional button. FundFinancialPanel builds on FundStat
 * and FundProgress, and the amount texts go through money. FundGridAction and FundMessage pass
 * their buttons to FundAction, which wraps TvButton.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.FundFinancial
import java.text.NumberFormat
import java.util.Locale

@Composable
fun FundWebPage(title: String, url: String, onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(42.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp),
            color = fundWhite,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = TvFonts.heading,
        )
        // The weight of 1f lets the web view fill all the height that the title row leaves free in
        // the column.
        SafeFundWebView(
            url = url,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            false,
        )
    }
}

/**
 * Collected is always shown, while need and remaining appear only when they are non-null, so the
 * row holds one to three stats.
 */
@Composable
fun FundFinancialPanel(financial: FundFinancial) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(25.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FundStat("Собрано", financial.collected)
            financial.need?.let { FundStat("Нужно", it) }
            financial.remaining?.let { FundStat("Осталось", it) }
        }

        // This spacer is kept even when FundProgress draws nothing, so a null percentage leaves a
        // 14dp gap.
        Spacer(Modifier.height(14.dp))
        FundProgress(financial)

        // The check is strictly greater than zero, so 0.0 or a negative submitted amount hides the
        // line.
        if (financial.submitted > 0.0) {
            Text(
                text = "Передано ${money(financial.submitted)}",
                modifier = Modifier.padding(top = 9.dp),
                color = fundMuted,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
fun FundStat(label: String, amount: Double) {
    Column {
        Text(
            text = label,
            color = fundMuted,
            fontSize = 12.sp,
        )
        Text(
            text = money(amount),
            color = fundWhite,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun FundProgress(financial: FundFinancial) {
    // A null percentage returns before any layout, so no track is drawn at all.
    val progress = financial.progressPercent ?: return

    // The clip on the outer track also rounds the inner fill, since the fill is drawn inside the
    // clipped box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(5.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(TvStyle.line),
    ) {
        // The percentage is turned into a width fraction: 37.5 becomes 0.375 of the track. Values
        // outside 0..100 are passed through unchanged.
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.toFloat() / 100f)
                .fillMaxHeight()
                .background(fundAccent),
        )
    }
}

/**
 * The block has a fixed 230dp height with its content centred vertically. onAction is reached only
 * through the button, which exists only when label is non-null.
 */
@Composable
fun FundGridAction(message: String, label: String?, onAction: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(230.dp)
            .padding(22.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = message,
            color = fundWhite,
            fontSize = 18.sp,
        )
        if (label != null) {
            Spacer(Modifier.height(15.dp))
            FundAction(label = label, onClick = onAction)
        }
    }
}

@Composable
fun FundMessage(message: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        modifier = Modifier.padding(horizontal = 42.dp, vertical = 22.dp),
    ) {
        Text(
            text = message,
            color = fundMuted,
            fontSize = 18.sp,
        )
        // Both values must be present. If either is null, only the message is shown.
        if (action != null && onAction != null) {
            Spacer(Modifier.height(14.dp))
            FundAction(label = action, onClick = onAction)
        }
    }
}

@Composable
fun FundAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    // The secondary flag is inverted into primary, so buttons are primary by default.
    TvButton(
        label = label,
        onClick = onClick,
        primary = !secondary,
        selected = selected,
        enabled = enabled,
        modifier = modifier,
    )
}

fun money(value: Number): String {
    // A new formatter is built on each call, using Russian digit grouping and a comma as the
    // decimal mark.
    val format = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply {
        minimumFractionDigits = 0
        // Up to two decimals are kept and trailing zeros are dropped: 1500.0 gives "1 500 ₽" and
        // 1234.5 gives "1 234,5 ₽".
        maximumFractionDigits = 2
    }
    return format.format(value) + " ₽"
}
