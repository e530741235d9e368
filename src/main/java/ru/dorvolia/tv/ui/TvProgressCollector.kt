/*
 * Keeps a Compose state of playback progress in step with the store, because each Unit emitted
 * into this collector triggers a full reload that replaces the map.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.CinemaProgress
import ru.dorvolia.tv.data.TvPlaybackProgressStore

internal class TvProgressCollector(
    private val store: TvPlaybackProgressStore,
    private val progressState: MutableState<Map<Long, CinemaProgress>>,
) : FlowCollector<Unit> {
    // Reloads the stored progress off the main thread on every signal.
    override suspend fun emit(value: Unit) {
        val progress = withContext(Dispatchers.IO) { store.progress() }
        // This runs after withContext returns, so the state is written back in the collector's own
        // context.
        progressState.value = progress
    }
}
