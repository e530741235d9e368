/*
 * Fund error, always reported as a RESPONSE-kind AppApiException.
 */
package ru.dorvolia.tv.data

class FundApiException(message: String, cause: Throwable? = null) :
    AppApiException(AppApiErrorKind.RESPONSE, message, cause)
