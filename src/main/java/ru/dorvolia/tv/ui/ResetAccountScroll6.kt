/*
 * Jumps the scroll state to offset zero, suspending until it is done.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.ScrollState

private suspend fun resetAccountScroll(state: ScrollState) {
    state.scrollTo(0)
}
