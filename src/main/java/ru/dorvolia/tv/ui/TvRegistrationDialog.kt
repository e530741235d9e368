/*
 * Shows a modal dialog with a heading, a QR code for the registration page, an instruction line
 * and a close button. The QR state is read during composition, so the image appears once its value
 * is ready. Dismissing the dialog and pressing the button both call the same close callback, so
 * whether the dialog stays shown is up to the caller.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text

@Composable
fun TvRegistrationDialog(close: () -> Unit) {
    // The address is fixed here. The returned state's value is read as a nullable Result, so the
    // code below handles both a missing value and a failure.
    val qr = rememberPaymentQr("https://portal.example/auth/register-page")
    Dialog(close) {
        Column(
            Modifier
                .background(TvStyle.surface)
                .padding(26.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Регистрация в Сервисе",
                color = TvStyle.text,
                fontSize = 25.sp,
                fontFamily = TvFonts.heading
            )
            // If there is no successful result, the image is skipped and the rest of the layout
            // still renders. The white padded backing and unfiltered scaling keep the code's
            // modules crisp.
            qr.value?.getOrNull()?.let { image ->
                Image(
                    image,
                    "Регистрация на сайте",
                    Modifier
                        .size(244.dp)
                        .background(Color.White)
                        .padding(8.dp),
                    filterQuality = FilterQuality.None
                )
            }
            Text(
                "Отсканируйте QR телефоном, создайте аккаунт, затем войдите на телевизоре.",
                color = TvStyle.text,
                fontSize = 16.sp
            )
            TvButton("Закрыть", close)
        }
    }
}
