/*
 * Turns account states into user id and generation pairs by wrapping each downstream collector in
 * a TvStateSyncMapCollector.
 */
package ru.dorvolia.tv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TvStateSyncMapFlow(private val source: Flow<TvAccountState>) : Flow<Pair<String?, Long>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, Long>>) {
        source.collect(TvStateSyncMapCollector(collector))
    }
}
