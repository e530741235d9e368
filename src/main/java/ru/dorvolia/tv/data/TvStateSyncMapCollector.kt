/*
 * Passes only the user id and generation of each account state on to the wrapped collector.
 */
package ru.dorvolia.tv.data

import kotlinx.coroutines.flow.FlowCollector

internal class TvStateSyncMapCollector(
    private val collector: FlowCollector<Pair<String?, Long>>,
) : FlowCollector<TvAccountState> {
    override suspend fun emit(value: TvAccountState) {
        collector.emit(value.userId to value.generation)
    }
}
