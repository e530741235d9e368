package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PageOffsetCollector(
    private val nextOffset: MutableState<Int?>,
    private val pageOffset: MutableState<Int>,
) : FlowCollector<Boolean> {
    // Moves the page offset forward only when the known next offset is beyond it.
    override suspend fun emit(value: Boolean) {
        // A false emission leaves the offset unchanged.
        if (!value) return
        // A null or not larger next offset is ignored, so the offset never moves backward.
        nextOffset.value
            ?.takeIf { it > pageOffset.value }
            ?.let { pageOffset.value = it }
    }
}
