/*
 * Device-pairing data: the user-facing codes, activation URL, expiry and poll interval.
 */
package ru.dorvolia.tv.data

class TvPairing(
    val deviceCode: String,
    val userCode: String,
    val activationUrl: String,
    val expiresAt: Long,
    val pollSeconds: Int
)
