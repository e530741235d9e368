package ru.dorvolia.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException

class TvStateSync(private val account: TvAccountManager, private val store: TvPlaybackProgressStore, private val client: AppApiClient) {
    private var urgent = false
    /**
     * Conflated, so bursts of signals collapse into one wake-up and trySend never suspends or
     * fails for lack of space.
     */
    private val signals = Channel<Unit>(Channel.CONFLATED)
    private val mutableStatus = MutableStateFlow(TvSyncStatus())
    val status: StateFlow<TvSyncStatus> = mutableStatus.asStateFlow()
    fun requestSoon() { urgent = true; signals.trySend(Unit) }
    suspend fun run() = coroutineScope {
        // Every local change wakes the sync loop.
        launch { store.localChanges.collect { signals.trySend(Unit) } }
        // collectLatest cancels the running loop whenever the owner changes; a null owner resets
        // the status and leaves syncing stopped.
        account.state.map { it.owner }.distinctUntilChanged().collectLatest { owner ->
            if (owner == null) { mutableStatus.value = TvSyncStatus(); return@collectLatest }
            // Reset for each owner, so the first pull for a new account never reuses another
            // account's etag.
            var etag: String? = null
            while (currentCoroutineContext().isActive) {
                mutableStatus.value = mutableStatus.value.copy(syncing = true, error = null)
                try {
                    val pulled = withContext(Dispatchers.IO) { client.syncSnapshot(etag) }
                    pulled.first?.let { snapshot -> withContext(Dispatchers.IO) { store.mergeSync(owner, snapshot) } }
                    etag = pulled.second
                    val dirty = withContext(Dispatchers.IO) { store.pendingSync(owner) }
                    if (dirty.length() > 0) {
                        // Pending changes cause a second pull without an etag.
                        val confirmed = withContext(Dispatchers.IO) { client.syncSnapshot(null) }
                        confirmed.first?.let { snapshot -> withContext(Dispatchers.IO) { store.mergeSync(owner, snapshot) } }
                        etag = confirmed.second
                    }
                    val resolved = withContext(Dispatchers.IO) { client.getData("/api/app/v1/cinema/progress?limit=200") }
                    withContext(Dispatchers.IO) { store.resolveRemotePositions(owner, resolved) }
                    val remaining = withContext(Dispatchers.IO) { store.pendingSync(owner) }
                    // Changes still pending after the round trip are retried on the short interval.
                    urgent = remaining.length() > 0
                    mutableStatus.value = TvSyncStatus()
                } catch (e: CancellationException) {
                    // Rethrown so an owner change or scope cancellation ends the loop instead of
                    // being reported as a sync error.
                    throw e
                } catch (e: Exception) { mutableStatus.value = TvSyncStatus(error = e.message ?: "Синхронизация недоступна"); urgent = true }
                if (!currentCoroutineContext().isActive) return@collectLatest
                // Sleeps 5 s when retrying or 60 s otherwise, waking early on any signal.
                withTimeoutOrNull(if (urgent) 5_000L else 60_000L) { signals.receive() }
                urgent = false
            }
        }
    }
}
