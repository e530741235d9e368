/*
 * Pairs an Int base amount in rubles with a Long charged amount in kopeks and a foundation-support
 * flag.
 */
package ru.dorvolia.tv.data

data class FundDonationQuote(
    val baseAmountRub: Int,
    val chargedKopeks: Long,
    val foundationSupport: Boolean
)
