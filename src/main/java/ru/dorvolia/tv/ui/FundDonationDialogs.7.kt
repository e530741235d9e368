package ru.dorvolia.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.FundPaymentLink

@Composable
fun FundLegalLink(
    label: String,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    // The focus flag drives both the focus treatment and the label colour. It is updated only by
    // onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier.tvFocusTreatment(focused, TvFocusKind.CARD).background(Color.Transparent, RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .tvClickable(onClick = onOpen)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("▤", color = fundAccent, fontSize = 20.sp)
        Text(label, color = if (focused) fundWhite else fundMuted, fontSize = 13.sp)
    }
}

@Composable
fun FundPaymentSheet(
    paymentLink: FundPaymentLink,
    onClose: () -> Unit,
) {
    // A new requester for every payment URL, so focus moves to the fresh sheet.
    val focusRequester = remember(paymentLink.paymentUrl) { FocusRequester() }
    val qr = rememberPaymentQr(paymentLink.paymentUrl)

    // usePlatformDefaultWidth = false lets the dialog span the whole screen; with the platform
    // default width, fillMaxSize and the gradient background would stop at a narrower window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(fundGradient()).padding(52.dp),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn comes before fillMaxWidth, so the card fills the available width only up to
            // 940 dp. Its height is capped at 430 dp.
            Row(
                modifier = Modifier.widthIn(max = 940.dp).fillMaxWidth().heightIn(max = 430.dp).clip(RoundedCornerShape(18.dp)).background(fundSurfaceHover)
                    .border(1.dp, fundAccent.copy(alpha = 0.46f), RoundedCornerShape(18.dp)).padding(30.dp),
                horizontalArrangement = Arrangement.spacedBy(30.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The fixed 112 dp width keeps the QR column in the same place whatever the length
                // of the amount text.
                Text(
                    paymentLink.minimumAmount.toString(),
                    color = fundText,
                    fontFamily = FontFamily.Serif,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.width(112.dp).padding(start = 4.dp, top = 54.dp),
                )
                Column(
                    modifier = Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Copy the state value into a local so the null check smart-casts; the state
                    // property itself cannot be smart-cast.
                    val qrBitmap = qr.value
                    if (qrBitmap != null) {
                        // Crop keeps the image at exactly 244 dp; a non-square bitmap would lose
                        // its edges here.
                        Image(qrBitmap.asImageBitmap(), contentDescription = "QR-код страницы оплаты Фонда «Предание»", contentScale = ContentScale.Crop, modifier = Modifier.size(244.dp))
                    } else {
                        // The placeholder takes the same 244 dp square as the QR image, so the
                        // layout keeps its size when the bitmap arrives.
                        Text("Генерация QR...", color = Color.Black, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.width(244.dp).height(244.dp).padding(12.dp))
                    }
                    Text("Quick отсканируйте для оплаты", color = Color.Black, fontSize = 10.sp)
                    Text("Quick Переведите на и отсканируйте для оплаты", color = Color.Black, fontSize = 9.sp)
                }
                Column(verticalArrangement = Arrangement.spacedBy(19.dp)) {
                    Text("Отсканируйте QR-код в приложении банка и оплатите удобным способом.", color = fundWhite, fontFamily = FontFamily.Serif, fontSize = 17.sp)
                    Text(
                        "Это единственная кнопка на экране: она возвращает в список Фонда, где можно выбрать другой размер помощи.",
                        color = fundMuted,
                        fontFamily = FontFamily.Serif,
                        fontSize = 13.sp,
                    )
                    // The back key (onDismissRequest) and this button both call onClose, so
                    // closing behaves the same either way. The requester is handed to this button
                    // because it is the sheet's only action.
                    FundButton(
                        text = "Вернуться к списку",
                        focusRequester = focusRequester,
                        onClick = onClose,
                        leadingCheck = true,
                    )
                    Text("Мы скоро вернемся", color = fundText, fontFamily = FontFamily.Serif, fontSize = 21.sp)
                    // The amount and currency come from paymentLink. For example, 500 and "RUB"
                    // read "… 500 RUB."
                    Text(
                        "Через 120 секунд страница повторно проверит платеж. Сейчас внешний размер заявки: ${paymentLink.minimumAmount} ${paymentLink.currency}.",
                        color = fundMuted,
                        fontFamily = FontFamily.Serif,
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                    )
                }
            }
        }
    }
}
