/*
 * Runs background sync: every local progress change sends a wake-up signal, and each distinct user
 * id and generation pair starts a fresh TvStateSyncLoop, while collectLatest cancels the loop
 * started for the previous pair.
 */
package ru.dorvolia.tv.data

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class TvStateSync(internal val account: TvAccountManager, internal val store: TvPlaybackProgressStore, internal val client: AppApiClient) {
    internal var urgent = false
    /**
     * Conflated, so a burst of signals collapses into one pending wake-up and trySend never
     * suspends.
     */
    internal val signals = Channel<Unit>(Channel.CONFLATED)
    internal val mutableStatus = MutableStateFlow(TvSyncStatus())
    val status: StateFlow<TvSyncStatus> = mutableStatus.asStateFlow()
    fun requestSoon() { urgent = true; signals.trySend(Unit) }
    suspend fun run() = coroutineScope {
        // Every local change wakes the sync loop.
        launch { store.localChanges.collect { signals.trySend(Unit) } }
        TvStateSyncMapFlow(account.state).distinctUntilChanged().collectLatest { TvStateSyncLoop(this@TvStateSync).run(it) }
    }
}
