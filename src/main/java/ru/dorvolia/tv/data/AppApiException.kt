package ru.dorvolia.tv.data

/**
 * Сетевая ошибка с сообщением для UI и машиночитаемой причиной.
 */
open class AppApiException(
    val kind: AppApiErrorKind,
    message: String,
    cause: Throwable? = null,
    val status: Int? = null
) : Exception(message, cause)
