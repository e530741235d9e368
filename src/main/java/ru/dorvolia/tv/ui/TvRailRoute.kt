/*
 * Holds one rail's id, ordered card keys and horizontal list state.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * A key's position in keys is the card index used for focusing.
 */
data class TvRailRoute(
    val id: String,
    val keys: List<String>,
    val state: LazyListState,
)
