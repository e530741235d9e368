package ru.dorvolia.tv.data

/**
 * Единый reason-контракт сетевых ошибок TV.
 */
enum class AppApiErrorKind {
    NETWORK,
    SERVER,
    /**
     * Machine-readable reason for AppApiException, kept separate from UI text.
     */
    ACCESS,
    NOT_FOUND,
    RESPONSE
}
