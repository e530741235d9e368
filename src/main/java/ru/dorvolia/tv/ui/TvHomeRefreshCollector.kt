/*
 * Adapts refresh to a Unit flow, so each emitted signal re-runs it.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvPlaybackProgressStore

internal class TvHomeRefreshCollector(
    private val store: TvPlaybackProgressStore,
    private val state: TvHomeState,
    private val library: CinemaLibraryRepository,
) : FlowCollector<Unit> {
    /**
     * emit suspends until refresh finishes, pausing the upstream flow meanwhile.
     */
    override suspend fun emit(value: Unit) = refresh(store, state, library)
}
