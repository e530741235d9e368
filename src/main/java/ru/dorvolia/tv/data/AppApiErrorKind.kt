package ru.dorvolia.tv.data

/**
 * Единый reason-контракт сетевых ошибок TV.
 * Machine-readable reason for AppApiException, kept separate from UI text.
 */
enum class AppApiErrorKind {
    NETWORK,
    SERVER,
    ACCESS,
    NOT_FOUND,
    RESPONSE
}
