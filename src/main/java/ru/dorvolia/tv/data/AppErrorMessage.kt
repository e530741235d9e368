package ru.dorvolia.tv.data

import java.util.concurrent.CancellationException

object AppErrorMessage {

    /** Возвращает безопасный текст ошибки для экрана без технического шума. */
    fun from(error: Throwable): String {
        // Rethrown so coroutine cancellation propagates instead of showing as an error.
        if (error is CancellationException) throw error
        // Only non-blank AppApiException text is shown.
        return (error as? AppApiException)
            ?.message
            ?.takeIf { it.isNotBlank() }
            ?: "Не удалось выполнить действие. Попробуйте ещё раз."
    }
}
