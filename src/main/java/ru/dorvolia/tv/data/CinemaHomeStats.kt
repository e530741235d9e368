/*
 * Groups counts of expenses, audiobooks, articles and lectures with a preformatted income total.
 */
package ru.dorvolia.tv.data

data class CinemaHomeStats(
    val expensesCount: Int,
    val totalIncomeFormatted: String,
    val audiobookCount: Int,
    val articleCount: Int,
    val lectureCount: Int
)
