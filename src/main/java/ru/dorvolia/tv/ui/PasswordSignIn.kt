/*
 * Logs in with the email and password held in Compose state, with busy set for the length of the
 * call. On success it clears the password and requests a sync; on failure it sets error.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvStateSync

internal suspend fun passwordSignIn(
    account: TvAccountManager,
    sync: TvStateSync,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    busy.value = true
    error.value = null
    try {
        account.login(email.value, password.value)
        password.value = ""
        sync.requestSoon()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation keeps propagating instead of showing up as an
        // error.
        throw e
    } catch (e: Exception) {
        error.value = AppErrorMessage.from(e)
    } finally {
        busy.value = false
    }
}
