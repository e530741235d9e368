/*
 * Provides a focusable legal-document link and the dialog that shows a payment QR. The link keeps
 * a local focus flag, updated from focus events, and uses it both for the shared focus treatment
 * and for the label colour. The sheet keys its focus requester to the payment URL, builds a QR
 * from that same URL, and passes the link, requester, close callback and QR to the sheet content
 * inside a dialog. Closing from the dialog and from the content both go through the single onClose
 * callback.
 */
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

/**
 * onOpen is the trailing lambda, so callers can pass the click handler in braces after the
 * modifier, as FundDocumentColumn does.
 */
@Composable
fun FundLegalLink(
    label: String,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    // The focus flag drives both the focus treatment and the label colour. It is updated only by
    // onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    // The caller's modifier comes first, so the focus requester and focus properties it carries
    // belong to this row. The padding comes last, so each side gains 8 dp of padding inside the
    // area that shows the focus treatment and takes clicks.
    Row(
        modifier = modifier.tvFocusTreatment(focused, TvFocusKind.CARD).background(Color.Transparent, RoundedCornerShape(8.dp))
            .onFocusChanged { focused = it.isFocused }
            .tvClickable(onClick = onOpen)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph always uses the accent colour, and only the label beside it reacts to focus.
        Text("▤", color = fundAccent, fontSize = 20.sp)
        // The label is white while the row is focused and muted otherwise.
        Text(label, color = if (focused) fundWhite else fundMuted, fontSize = 13.sp)
    }
}

/**
 * Has no local state apart from the keyed requester, so a new paymentLink with a different URL
 * refreshes both the requester and the QR.
 */
@Composable
fun FundPaymentSheet(
    paymentLink: FundPaymentLink,
    onClose: () -> Unit,
) {
    // A new requester for every payment URL, so focus moves to the fresh sheet.
    val focusRequester = remember(paymentLink.paymentUrl) { FocusRequester() }
    // The QR is built from the same paymentUrl that keys the requester above, so both follow the
    // current link.
    val qr = rememberPaymentQr(paymentLink.paymentUrl)

    // usePlatformDefaultWidth = false lets the 650 dp sheet keep its own width; the platform
    // default width could cut it.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The same onClose is given to the content as well as to onDismissRequest, so both close
        // paths reach the caller through one callback.
        FundPaymentSheetContent(paymentLink, focusRequester, onClose, qr)
    }
}
