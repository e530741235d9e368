/*
 * Renders the payment sheet as a fixed-width column of a heading, the recipient with the charged
 * amount, scan instructions, a white box for the QR, the close action and a processing note. The
 * QR comes in as a State holding a Result: null while it is being prepared, success with the
 * bitmap, or failure. The caller's FocusRequester is attached to the close action, so that the
 * effect at the end can focus it.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.math.BigDecimal
import ru.dorvolia.tv.data.FundPaymentLink

// Content of the payment sheet: the recipient and amount, the QR code, the close
// action and the note about bank processing.
@Composable
internal fun FundPaymentSheetContent(link: FundPaymentLink, requester: FocusRequester, onClose: () -> Unit, qr: State<Result<ImageBitmap>?>) {
    Column(
        Modifier.width(650.dp).clip(fundShape).background(fundInk).padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Помощь через СБП · Банк ВТБ", fontSize = 21.sp, fontWeight = FontWeight.Bold, color = fundWhite, fontFamily = TvFonts.heading)
        // The kopek count becomes rubles with scale 2, so 150050 becomes 1500.50 before money
        // formats it. A long title is cut to one line with an ellipsis.
        Text("${link.recipientTitle} · ${money(BigDecimal.valueOf(link.chargedKopeks, 2))}", fontSize = 16.sp, color = fundAccent, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp, bottom = 8.dp))
        Text("Отсканируйте QR камерой телефона или приложением банка", fontSize = 13.sp, color = fundMuted)
        Box(Modifier.padding(vertical = 8.dp).size(208.dp).background(Color.White), contentAlignment = Alignment.Center) {
            // Reading the state here recomposes the box when the QR result arrives.
            val value = qr.value
            if (value?.isSuccess == true) {
                // getOrThrow cannot throw here because isSuccess was checked just before.
                // FilterQuality.None keeps the QR modules sharp-edged when the bitmap is scaled to
                // fill the box.
                Image(value.getOrThrow(), contentDescription = "QR для оплаты через СБП", modifier = Modifier.fillMaxSize(), filterQuality = FilterQuality.None)
            } else {
                // A null value means the QR is still pending. A failed Result shows a hint to
                // reopen the dialog.
                Text(if (value == null) "Готовим QR…" else "Не удалось показать QR. Закройте и откройте диалог снова.", fontSize = 15.sp, color = Color.Black, textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp))
            }
        }
        // The effect is keyed on paymentUrl, so recompositions with the same URL do not request
        // focus again.
        FundAction("Закрыть", onClose, Modifier.focusRequester(requester), true)
        Text("Платёж появится после обработки банком.", fontSize = 14.sp, color = fundMuted, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 10.dp))
    }
    // Moves focus to the close action whenever a payment link is shown.
    LaunchedEffect(link.paymentUrl) { requester.requestFocus() }
}
