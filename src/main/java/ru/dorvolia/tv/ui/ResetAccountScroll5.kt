/*
 * Scrolls the given scroll state back to its top, offset zero.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.ScrollState

private suspend fun resetAccountScroll(state: ScrollState) {
    state.scrollTo(0)
}
