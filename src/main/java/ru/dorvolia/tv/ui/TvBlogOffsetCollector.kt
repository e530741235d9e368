/*
 * Moves a blog state's offset to its next value each time true is collected.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.flow.FlowCollector

class TvBlogOffsetCollector(
    private val state: TvBlogState
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // next must be non-null here, or !! throws.
            state.offset = state.next!!
        }
    }
}
