/*
 * Holds one donation's id, payer, amount and recipient, all as strings.
 */
package ru.dorvolia.tv.data

data class TvDonation(
    val id: String,
    val payer: String,
    val amount: String,
    val recipient: String,
)
