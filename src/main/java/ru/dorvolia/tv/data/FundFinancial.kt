/*
 * Money figures where need, remaining and progress percent may be null, while collected and
 * submitted are always present.
 */
package ru.dorvolia.tv.data

data class FundFinancial(
    val need: Double?,
    val collected: Double,
    val submitted: Double,
    val remaining: Double?,
    val progressPercent: Int?
)
