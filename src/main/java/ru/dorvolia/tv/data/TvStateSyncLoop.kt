/*
 * Keeps one signed-in user's TV data in step with the server until that user's session ends or
 * changes. Each round waits, gets a token, pulls remote changes by ETag and applies them, and
 * resolves stored positions if any are unresolved. It then uploads local dirty data and applies
 * the server's confirmation. Every result is checked against the session before it is applied, and
 * progress and errors go to the owner's shared status flow.
 */
package ru.dorvolia.tv.data

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class TvStateSyncLoop(
    private val owner: TvStateSync
) {
    /**
     * The pair holds the user id and the session generation; a null user clears the status and
     * ends at once.
     */
    suspend fun run(pair: Pair<String?, Long>) {
        val userId = pair.first
        if (userId == null) {
            owner.mutableStatus.value = TvSyncStatus()
            return
        }
        val generation = pair.second
        // This is checked after every suspension, so results fetched for a session that has since
        // been replaced are never written into the store.
        fun current(): Boolean {
            val session = owner.account.state.value
            return session.userId == userId && session.generation == generation && owner.store.ownerKey == userId
        }

        var etag: String? = null
        var lastStartedAt = 0L
        var failureCount = 0
        while (true) {
            // For example, after a clean round with urgent set the wait is ten seconds, and after
            // the second straight failure it is tvSyncRetryDelay(2).
            fun scheduledWaitMs() = when {
                lastStartedAt == 0L -> 0L
                failureCount > 0 -> tvSyncRetryDelay(failureCount)
                owner.urgent -> 10_000L
                else -> 60_000L
            }
            // Waits are measured from when the previous round started, so time spent in that round
            // and in awaitChange counts toward them; an overdue wait becomes zero. The first round
            // runs at once. A signal during the wait reckons it anew, so requestSoon() shortens a wait already begun.
            while (withTimeoutOrNull((lastStartedAt + scheduledWaitMs() - SystemClock.elapsedRealtime()).coerceAtLeast(0L)) { awaitChange(owner) } != null) Unit
            owner.urgent = false
            if (!current()) break
            owner.mutableStatus.value = owner.mutableStatus.value.copy(busy = true, message = null)
            val startedAt = SystemClock.elapsedRealtime()
            try {
                // A missing token ends the loop rather than counting as a failure.
                val token = owner.account.token() ?: break
                if (!current()) break
                val client = owner.client.authorized(token)
                val pulled = withContext(Dispatchers.IO) { pulled(client, etag) }
                if (!current()) break
                pulled.first?.let { withContext(Dispatchers.IO) { applyPulled(owner,userId, it) } }
                // If a pull returns no ETag, the last known one is kept.
                etag = pulled.second ?: etag
                if (owner.store.hasUnresolvedPositions()) {
                    val resolved = withContext(Dispatchers.IO) { resolved(client) }
                    if (!current()) break
                    withContext(Dispatchers.IO) { applyCorrections(owner,userId, resolved) }
                }
                val dirty = withContext(Dispatchers.IO) { dirty(owner,userId) }
                // Nothing pending locally counts as a successful round.
                if (dirty != null) {
                    val acknowledged = withContext(Dispatchers.IO) { uploaded(client, dirty) }
                    if (!acknowledged.optBoolean("ok")) throw CinemaApiException("Сервер не подтвердил получение позиций")
                    if (!current()) break
                    val confirmed = withContext(Dispatchers.IO) { confirmed(client) }
                    if (!current()) break
                    val data = confirmed.first ?: throw CinemaApiException("Сервер не вернул подтверждение позиций")
                    withContext(Dispatchers.IO) { applyConfirmed(owner,userId, data) }
                    // The confirmation's ETag replaces the old one even when it is null.
                    etag = confirmed.second
                    val remaining = withContext(Dispatchers.IO) { remaining(owner,userId) }
                    // If the dirty data still matches what was uploaded, the server did not take
                    // it, so the round fails and is retried later.
                    if (remaining?.optJSONObject("data")?.toString() == dirty.optJSONObject("data")?.toString()) throw CinemaApiException("Позиции ожидают подтверждения сервера")
                }
                owner.mutableStatus.value = TvSyncStatus(lastSynced = System.currentTimeMillis())
                failureCount = 0
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // The cap keeps the retry count passed to tvSyncRetryDelay at seven or less.
                failureCount = minOf(failureCount + 1, 7)
                // The next round pulls without the remembered ETag.
                etag = null
                owner.mutableStatus.value = owner.mutableStatus.value.copy(
                    busy = false,
                    message = "Синхронизация отложена. Сохранённые изменения будут отправлены при восстановлении связи."
                )
            }
            // This is set after success or failure alike, so the next wait counts from this
            // round's start.
            lastStartedAt = startedAt
            // Wait for a change, at most one minute.
            withTimeoutOrNull(60_000L) { awaitChange(owner) }
        }
    }
}
