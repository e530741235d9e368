/*
 * Holds a fund's full record: text fields, main image plus gallery list, financial figures and a
 * donation flag; documents default to an empty list when omitted.
 */
package ru.dorvolia.tv.data

data class FundDetail(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val summary: String?,
    val story: String?,
    val imageUrl: String?,
    val gallery: List<String>,
    val region: String?,
    val programTitle: String?,
    val financial: FundFinancial,
    val donationAvailable: Boolean,
    val documents: List<Pair<String, String>> = emptyList()
)
