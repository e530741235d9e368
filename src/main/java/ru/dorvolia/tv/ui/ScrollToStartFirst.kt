/*
 * Suspending helper that jumps the given scroll state straight to offset zero.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.ScrollState

private suspend fun scrollToStartFirst(scroll: ScrollState) {
    scroll.scrollTo(0)
}
