/*
 * Starts a pairing session and stores it in pairing state. Busy is set only while the request
 * runs, and any failure other than cancellation becomes a message in error.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvPairing

internal suspend fun startQrLogin(
    account: TvAccountManager,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pairing: MutableState<TvPairing?>,
) {
    busy.value = true
    error.value = null
    try {
        pairing.value = account.beginPairing()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // On failure, pairing keeps whatever value it already had.
        error.value = AppErrorMessage.from(e)
    } finally {
        busy.value = false
    }
}
