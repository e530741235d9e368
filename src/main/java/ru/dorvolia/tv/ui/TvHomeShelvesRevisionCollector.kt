/*
 * Counts emissions from a Unit flow by incrementing a Compose int state. Readers of savedRevision
 * therefore see a new value after each emission.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

private class TvHomeShelvesRevisionCollector(
    private val savedRevision: MutableIntState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        savedRevision.intValue += 1
    }
}
