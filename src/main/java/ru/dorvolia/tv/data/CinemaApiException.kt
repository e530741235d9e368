/*
 * Response-shape error, always of kind RESPONSE, with no HTTP status.
 */
package ru.dorvolia.tv.data

class CinemaApiException(
    message: String,
    cause: Throwable? = null
) : AppApiException(AppApiErrorKind.RESPONSE, message, cause)
