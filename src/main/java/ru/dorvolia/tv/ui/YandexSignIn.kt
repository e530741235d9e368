/*
 * Starts a pairing session, stores it, and opens that session's browser URL in an external app.
 * The password form is hidden first, and busy covers the whole attempt.
 */
package ru.dorvolia.tv.ui

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvPairing

internal suspend fun startYandexSignIn(
    account: TvAccountManager,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    showPassword: MutableState<Boolean>,
    pairing: MutableState<TvPairing?>,
) {
    busy.value = true
    error.value = null
    showPassword.value = false
    try {
        val next = account.beginPairing()
        pairing.value = next
        context.openTvExternal(account.yandexBrowserUrl(next))
    } catch (e: CancellationException) {
        throw e
    } catch (e: ActivityNotFoundException) {
        error.value = "На телевизоре нет браузера. Войдите по QR с телефона."
    } catch (e: Exception) {
        error.value = AppErrorMessage.from(e)
    } finally {
        busy.value = false
    }
}
