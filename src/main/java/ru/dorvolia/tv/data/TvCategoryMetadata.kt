/*
 * Holds a category's child discovery entries and a map from string keys to integer values.
 */
package ru.dorvolia.tv.data

data class TvCategoryMetadata(
    val children: List<CinemaDiscoveryEntry>,
    val materials: Map<String, Int>,
)
