/*
 * Carries a checked payment link and the amount it charges.
 */
package ru.dorvolia.tv.data

/**
 * chargedKopeks defaults to the whole rubles in kopeks, so 300 rubles gives 30000.
 */
data class FundPaymentLink(
    val recipientId: Long,
    val recipientTitle: String,
    val amountRub: Int,
    val paymentUrl: String,
    val chargedKopeks: Long = amountRub.toLong() * 100L,
    val foundationSupport: Boolean = false,
)
