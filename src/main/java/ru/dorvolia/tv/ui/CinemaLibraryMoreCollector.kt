/*
 * Calls state.more() for each true value collected from a Boolean flow and ignores every false
 * value.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.flow.FlowCollector

private class CinemaLibraryMoreCollector(
    private val state: CinemaLibraryState,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) state.more()
    }
}
