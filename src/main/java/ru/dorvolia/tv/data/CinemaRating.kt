/*
 * Pairs an average score with the vote count behind it.
 */
package ru.dorvolia.tv.data

data class CinemaRating(
    val average: Double,
    val votes: Int,
)
