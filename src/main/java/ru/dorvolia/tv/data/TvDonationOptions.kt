/*
 * Holds donation settings: availability, quick amounts, rouble limits and optional offer and
 * privacy links.
 */
package ru.dorvolia.tv.data

data class TvDonationOptions(
    val available: Boolean,
    val quickAmounts: List<Int>,
    val minAmountRub: Int,
    val maxAmountRub: Int,
    val offerUrl: String?,
    val privacyUrl: String?,
)
