/*
 * Keeps playback progress, article reading positions, cached work cards and player preferences per
 * owner in SharedPreferences, using one file for the guest and one per numeric user id, chosen by
 * ownerKey. Each write reads the JSON blobs, edits them in memory and stores them back in a single
 * commit, mostly inside synchronized methods. For signed-in owners, local edits are also copied
 * into pending maps; pendingSync packages them for upload, and mergeSync folds the server snapshot
 * back in, dropping pending entries the server has caught up with. switchOwner selects the file,
 * first moving any guest data into the user's file.
 */
package ru.dorvolia.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

class TvPlaybackProgressStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Collection storage is keyed by the same owner; every call passes ownerKey explicitly.
     */
    internal val collections = TvCollections(context)
    /**
     * Volatile so that unsynchronized readers see the owner set by switchOwner. The store starts
     * as the guest.
     */
    @Volatile var ownerKey = GUEST_OWNER
        private set
    /**
     * With one spare buffer slot, tryEmit never suspends, but signals that arrive while the slot
     * is full are dropped. Collectors should treat any emission as a cue to reload everything.
     */
    private val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes = events.asSharedFlow()
    /**
     * Emitted only by local edits (saves, saved-list changes, article positions) and never by
     * switchOwner, mergeSync or resolveRemotePositions, so a merge does not re-trigger it.
     */
    private val dirtyEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val localChanges = dirtyEvents.asSharedFlow()

    internal fun toggleSaved(card: CinemaCard, watchLater: Boolean) {
        collections.toggle(ownerKey, card, watchLater)
        events.tryEmit(Unit)
        dirtyEvents.tryEmit(Unit)
    }

    internal fun removeSaved(entry: TvSavedEntry) {
        collections.remove(ownerKey, entry)
        events.tryEmit(Unit)
        dirtyEvents.tryEmit(Unit)
    }

    /**
     * Every saved entry of the current owner across all collections, newest first. addedAt is an
     * ISO instant or epoch milliseconds, so it is compared as a time, not as text.
     */
    fun saved(): List<TvSavedEntry> =
        TvCollections.keys.flatMap { collections.entries(ownerKey, it) }
            .sortedByDescending { entry ->
                entry.json.opt("addedAt")?.toString()?.let {
                    // Numeric text is read as epoch milliseconds first. A missing or unparsable
                    // addedAt counts as 0 and sorts last.
                    it.toLongOrNull() ?: runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
                } ?: 0L
            }

    @Synchronized
    fun switchOwner(userId: String?) {
        // Only a positive decimal id without leading zeros becomes an owner; null, blank, 0 or 007
        // all fall back to guest. This also keeps the user file names digits-only.
        val nextOwner = userId?.takeIf { it.matches(Regex("[1-9][0-9]*")) } ?: GUEST_OWNER
        // Switching to guest never migrates; it only points the store back at the guest file.
        if (nextOwner != GUEST_OWNER) {
            val guest = prefs(GUEST_OWNER)
            val guestProgress = TvPlaybackProgressCodec.read(
                guest.getString(KEY_FILE_PROGRESS, null),
            )
            val guestSaved = safeObject(guest.getString(KEY_SAVED_ITEMS, null))
            val hasGuestHistory = guest.contains(KEY_GUEST_MIGRATION_ID)
            // A leftover migration id alone still enters this block, so a run interrupted after
            // the guest was stamped can finish. The owner saved with that id wins over nextOwner.
            if (guestProgress.isNotEmpty() || guestSaved.length() > 0 || hasGuestHistory) {
                // Guest data moves into the signed-in owner's store once per migration id.
                val targetOwner = guest.getString(KEY_GUEST_MIGRATION_OWNER, null) ?: nextOwner
                // The token and its owner are committed to the guest file before the target is
                // touched. If that commit fails, check throws and both files stay unchanged.
                val migrationToken = guest.getString(KEY_GUEST_MIGRATION_ID, null) ?: run {
                    val created = UUID.randomUUID().toString()
                    check(
                        guest.edit()
                            .putString(KEY_GUEST_MIGRATION_OWNER, targetOwner)
                            .putString(KEY_GUEST_MIGRATION_ID, created)
                            .commit(),
                    )
                    created
                }
                val target = prefs(targetOwner)
                // The per-token flag on the target makes the merge run once. If the process dies
                // after the target commit but before the guest wipe, the next call skips straight
                // to the wipe.
                if (!target.getBoolean(KEY_GUEST_MIGRATION_PREFIX + migrationToken, false)) {
                    val targetProgress = TvPlaybackProgressCodec.read(
                        target.getString(KEY_FILE_PROGRESS, null),
                    )
                    val pendingProgress = TvPlaybackProgressCodec.read(
                        target.getString(KEY_PENDING_FILE_PROGRESS, null),
                    )
                    // A guest entry wins only when strictly newer by updatedAt, and each winner is
                    // also queued in pending for upload. Example: guest 2000 against target 1500
                    // is copied; 1500 against 1500 is not.
                    guestProgress.forEach { (fileId, position) ->
                        if (position.updatedAt > targetProgress[fileId]?.updatedAt ?: 0L) {
                            targetProgress[fileId] = position
                            pendingProgress[fileId] = position
                        }
                    }
                    // All target writes accumulate on this one editor and land together with the
                    // done flag at the final commit, so a failed commit leaves the target
                    // untouched.
                    val targetEditor = target.edit()
                        .putString(KEY_FILE_PROGRESS, TvPlaybackProgressCodec.write(targetProgress))
                        .putString(KEY_PENDING_FILE_PROGRESS, TvPlaybackProgressCodec.write(pendingProgress))
                    val targetSaved = safeObject(target.getString(KEY_SAVED_ITEMS, null))
                    val targetPending = safeObject(target.getString(KEY_PENDING_SAVED_ITEMS, null))
                    val movedSaved = guestSaved.keys()
                    while (movedSaved.hasNext()) {
                        val key = movedSaved.next()
                        val guestItem = guestSaved.optJSONObject(key) ?: continue
                        val targetItem = targetSaved.optJSONObject(key)
                        // updatedAt defaults to 0, so a guest item without a positive stamp is
                        // never moved.
                        if (guestItem.optLong("updatedAt") > targetItem?.optLong("updatedAt") ?: 0L) {
                            targetSaved.put(key, guestItem)
                            targetPending.put(key, guestItem)
                        }
                    }
                    targetEditor
                        .putString(KEY_SAVED_ITEMS, targetSaved.toString())
                        .putString(KEY_PENDING_SAVED_ITEMS, targetPending.toString())
                    val targetCards = safeObject(target.getString(KEY_WORK_CARDS, null))
                    val guestCards = safeObject(guest.getString(KEY_WORK_CARDS, null))
                    val cardKeys = guestCards.keys()
                    while (cardKeys.hasNext()) {
                        val key = cardKeys.next()
                        // Cached cards are only filled in; the target's own card for a key is
                        // kept.
                        if (!targetCards.has(key)) targetCards.put(key, guestCards.get(key))
                    }
                    targetEditor.putString(KEY_WORK_CARDS, targetCards.toString())
                    check(targetEditor
                        .putBoolean(KEY_GUEST_MIGRATION_PREFIX + migrationToken, true)
                        .commit())
                }
                // The guest wipe runs whether or not this call did the merge. It runs only after
                // the target commit or the done flag shows the target already holds the data.
                check(guest.edit()
                    .remove(KEY_FILE_PROGRESS)
                    .remove(KEY_KIND_PROGRESS)
                    .remove(KEY_WORK_CARDS)
                    .remove(KEY_SAVED_ITEMS)
                    .remove(KEY_PENDING_SAVED_ITEMS)
                    .remove(KEY_GUEST_MIGRATION_ID)
                    .remove(KEY_GUEST_MIGRATION_OWNER)
                    .commit())
            }
        }
        // Called on every switch, including to guest, before ownerKey changes.
        collections.migrateGuest(nextOwner)
        ownerKey = nextOwner
        // Only changes fires, so switching alone does not mark anything for upload.
        events.tryEmit(Unit)
    }

    /**
     * Player preferences live in the owner's file, so each user and the guest keep their own. Both
     * toggles default to on.
     */
    @Synchronized
    fun autoplayNext(): Boolean =
        preferences().getBoolean(KEY_AUTOPLAY_NEXT, true)

    @Synchronized
    fun saveAutoplayNext(value: Boolean): Boolean =
        preferences().edit().putBoolean(KEY_AUTOPLAY_NEXT, value).commit()

    @Synchronized
    fun subtitles(): Boolean = preferences().getBoolean(KEY_SUBTITLES, true)

    @Synchronized
    fun saveSubtitles(value: Boolean): Boolean =
        preferences().edit().putBoolean(KEY_SUBTITLES, value).commit()

    @Synchronized
    fun speed(): Float = parseTvPlaybackSpeed(preferences().getString(KEY_SPEED, null))

    /**
     * Speeds outside tvPlaybackSpeeds are rejected without writing and return false.
     */
    @Synchronized
    fun saveSpeed(value: Float): Boolean =
        value in tvPlaybackSpeeds &&
            preferences().edit().putString(KEY_SPEED, formatTvPlaybackSpeed(value)).commit()

    /**
     * The per-file entry is tried before the one parked under kind:fileId, and the first whose
     * workId and kind match or are unset wins. Example: file 42 last played as video of work 7 is
     * skipped when asked for audio, and the parked audio:42 entry of work 7 is used instead.
     */
    @Synchronized
    fun position(workId: Long, track: CinemaTrack, kind: String): TvFilePosition? {
        val id = track.fileId ?: return null
        val key = id.toString()
        val position = sequenceOf(
            TvPlaybackProgressCodec.read(preferences().getString(KEY_FILE_PROGRESS, null))[key],
            TvPlaybackProgressCodec.read(preferences().getString(KEY_KIND_PROGRESS, null))["$kind:$key"],
        ).filterNotNull().firstOrNull {
            (it.workId == null || it.workId == workId) && (it.kind == null || it.kind == kind)
        } ?: return null
        // Short audio files start over, except for the listed works.
        val startTime =
            if (kind == "audio" && workId !in audioBoundaryExceptions) {
                // Durations from 1 s up to 14:59 reset to 0; a zero duration keeps the stored
                // time.
                if (position.durationSeconds in 1..<MinimumAudioBoundarySeconds) 0L
                else position.timeSeconds
            } else position.timeSeconds
        // The copy fills in workId and kind, so callers get both set even for entries stored
        // without them.
        return position.copy(timeSeconds = startTime, workId = workId, kind = kind)
    }

    /**
     * Resumes the queue's current track if it belongs to this work and is not effectively
     * finished. Otherwise it picks the most recently updated started, unfinished track, or returns
     * null when none qualifies.
     */
    @Synchronized
    fun queueResume(workId: Long, tracks: List<CinemaTrack>, kind: String): Int? {
        // This is the queue blob that save writes for this kind. A missing or corrupt blob reads
        // as empty, and its workId reads as 0.
        val queue = preferences().getString("dorvolia_player_$kind", null)
            .let(::safeObject)
        if (queue.optLong("workId") == workId) {
            val currentTrack = queue.optJSONObject("currentTrack")
            val currentId = currentTrack?.optLong("id")
            // A current track id that is absent from the list gives -1 and falls through to the
            // scan.
            val current = tracks.indexOfFirst { it.fileId == currentId }
            if (current >= 0) {
                val currentProgress = position(workId, tracks[current], kind)
                // The first track counts as not started until its intro has passed.
                val effectivelyFinished = currentProgress?.finished == true ||
                    (current == 0 && (currentProgress?.resumeMs() ?: 0L) < mainIntroEndMs)
                if (!effectivelyFinished) return current
            }
        }
        return tracks.mapIndexedNotNull { index, track ->
            val progress = position(workId, track, kind)?.takeIf {
                // Track 0 also needs a resume point of at least 5 s. Example: with track 0 at 3 s
                // and track 2 at 40 s, only track 2 qualifies.
                it.wasStarted && !it.finished && !(index == 0 && it.resumeMs() < mainIntroEndMs)
            } ?: return@mapIndexedNotNull null
            // On equal updatedAt the first maximal pair, the lower index, is kept.
            index to progress.updatedAt
        }.maxByOrNull { it.second }?.first
    }

    @Synchronized
    fun save(
        work: CinemaWork,
        track: CinemaTrack,
        kind: String,
        index: Int,
        positionMs: Long,
        durationMs: Long,
        finished: Boolean,
        expectedOwner: String = ownerKey,
    ): Boolean {
        // Callers that captured the owner before an asynchronous step pass it here, so a write
        // arriving after switchOwner is dropped. The default always passes.
        if (expectedOwner != ownerKey) return false
        val id = track.fileId ?: return false
        val key = id.toString()
        val fileProgress = TvPlaybackProgressCodec.read(
            preferences().getString(KEY_FILE_PROGRESS, null),
        )
        val kindProgress = TvPlaybackProgressCodec.read(
            preferences().getString(KEY_KIND_PROGRESS, null),
        )
        val previous = fileProgress[key]
        // updatedAt rises strictly per file even if the clock goes back: a previous 1,000 with now
        // at 900 gives 1,001.
        val updatedAt = System.currentTimeMillis().coerceAtLeast((previous?.updatedAt ?: 0L) + 1)
        // When the file's entry belonged to another kind or work, it is parked under
        // previousKind:fileId before being replaced, so position can still find it. Entries with
        // no kind are not parked.
        if (previous != null && (previous.kind != kind || previous.workId != work.id)) {
            previous.kind?.let { previousKind -> kindProgress["$previousKind:$key"] = previous }
        }
        // The entry parked for the current kind is dropped because the per-file entry now holds
        // it; one parked for another work (just above, or earlier) stays.
        if (kindProgress["$kind:$key"]?.workId.let { it == null || it == work.id }) kindProgress.remove("$kind:$key")
        val stored = TvPlaybackProgressCodec.snapshot(
            positionMs,
            durationMs,
            finished,
            work.id,
            kind,
            updatedAt,
        )
        fileProgress[key] = stored
        // Read back from the map so the queue records the time after the short-audio reset, which
        // may be 0.
        val persistedTime = fileProgress.getValue(key).timeSeconds
        val queue = JSONObject()
            .put("v", 2)
            .put("workId", work.id.toString())
            .put("workHref", "")
            .put("currentIndex", index)
            .put("currentTime", persistedTime)
            .put("updatedAt", updatedAt)
            .put(
                "currentTrack",
                JSONObject()
                    .put("id", id)
                    .put("title", track.title)
                    .put("src", track.playbackUrl.orEmpty())
                    .put("type", kind)
                    .put("workTitle", work.title)
                    .put("duration", fileProgress.getValue(key).durationSeconds),
            )
        // Only signed-in owners queue changes for upload; guest progress reaches the account
        // through the migration in switchOwner.
        val pending = TvPlaybackProgressCodec.read(preferences().getString(KEY_PENDING_FILE_PROGRESS, null))
        if (ownerKey != GUEST_OWNER) {
            pending[key] = fileProgress.getValue(key)
        }
        // Each save refreshes this work's cached card from the full work object.
        val cards = JSONObject(preferences().getString(KEY_WORK_CARDS, "{}") ?: "{}")
        cards.put(
            work.id.toString(),
            JSONObject()
                .put("id", work.id)
                .put("title", work.title)
                .put("subtitle", work.author)
                .put("imageUrl", work.imageUrl)
                .put(
                    "content",
                    JSONObject()
                        .put("hasVideo", work.video.isNotEmpty())
                        .put("hasAudio", work.audio.isNotEmpty()),
                ),
        )
        // Every blob goes into one commit, and signals fire only if it succeeded. The result is
        // returned rather than checked, unlike most writers here.
        val saved = preferences().edit()
            .putString(KEY_FILE_PROGRESS, TvPlaybackProgressCodec.write(fileProgress))
            .putString(KEY_KIND_PROGRESS, TvPlaybackProgressCodec.write(kindProgress))
            .putString(KEY_PENDING_FILE_PROGRESS, TvPlaybackProgressCodec.write(pending))
            .putString(KEY_WORK_CARDS, cards.toString())
            .putString("dorvolia_player_$kind", queue.toString())
            .putString(KEY_LAST_KIND, kind)
            .commit()
        if (saved) {
            events.tryEmit(Unit)
            dirtyEvents.tryEmit(Unit)
        }
        return saved
    }

    /**
     * Keeps only the newest file entry of each work, so a work whose newest file is finished is
     * left out even if an older file is unfinished. Returns at most 24 works, newest first.
     */
    @Synchronized
    fun continueWorks(kind: String): List<Pair<Long, TvFilePosition>> =
        TvPlaybackProgressCodec.read(preferences().getString(KEY_FILE_PROGRESS, null))
            .values
            .filter { it.kind == kind && it.workId != null }
            .groupBy { it.workId!! }
            .mapValues { (_, values) -> values.maxBy { it.updatedAt } }
            .filterValues { it.wasStarted && !it.finished }
            .toList()
            .sortedByDescending { it.second.updatedAt }
            .take(24)

    /**
     * Only entries with both workId and kind count. Each work reports its newest file entry, with
     * that entry's key as the file id.
     */
    @Synchronized
    fun progress(): Map<Long, CinemaProgress> =
        TvPlaybackProgressCodec.read(preferences().getString(KEY_FILE_PROGRESS, null))
            .filterValues { it.workId != null && it.kind != null }
            .entries
            .groupBy { it.value.workId!! }
            .mapValues { (_, values) ->
                val newest = values.maxBy { it.value.updatedAt }.value
                CinemaProgress(
                    newest.timeSeconds,
                    newest.durationSeconds,
                    newest.finished,
                    newest.kind!!,
                    values.maxBy { it.value.updatedAt }.key.toLongOrNull(),
                )
            }

    @Synchronized
    fun cachedCards(ids: List<Long>): List<CinemaCard> {
        val cards = safeObject(preferences().getString(KEY_WORK_CARDS, null))
        // Keeps the order of ids and skips ids with no cached card.
        return ids.mapNotNull { id -> CinemaJson.card(cards.optJSONObject(id.toString()) ?: return@mapNotNull null) }
    }

    @Synchronized
    fun cacheCards(owner: String, incoming: List<CinemaCard>) {
        // A card batch fetched for a previous owner is ignored.
        if (owner != ownerKey) return
        val cards = safeObject(preferences().getString(KEY_WORK_CARDS, null))
        incoming.forEach { work ->
            cards.put(
                work.id.toString(),
            JSONObject()
                .put("id", work.id)
                .put("title", work.title)
                .put("subtitle", work.subtitle)
                .put("imageUrl", work.imageUrl)
                .put(
                    "content",
                    JSONObject().put("hasVideo", work.hasVideo).put("hasAudio", work.hasAudio),
                ),
            )
        }
        // Caps the cache at 400 entries. Incoming ids come first, then earlier keys in the
        // object's key order, so when over the cap the cards listed last are dropped.
        val bounded = JSONObject()
        (incoming.map { it.id.toString() } + cards.keys().asSequence().toList())
            .distinct()
            .take(MaximumCachedWorks)
            .forEach { id -> bounded.put(id, cards.get(id)) }
        // check throws IllegalStateException if the commit fails.
        check(preferences().edit().putString(KEY_WORK_CARDS, bounded.toString()).commit())
    }

    @Synchronized
    fun articlePosition(url: String): TvArticlePosition? {
        // Positions are keyed by the canonical URL; a URL that cannot be canonicalized has no
        // position.
        val normalizedUrl = canonicalArticleUrl(url) ?: return null
        val item = safeObject(preferences().getString(KEY_SAVED_ITEMS, null))
            .optJSONObject("article_position:$normalizedUrl") ?: return null
        // A tombstone marked deleted reads as no position.
        if (item.optBoolean("deleted")) return null
        val value = item.optJSONObject("value") ?: return null
        // Negative index and offset become 0, and progress is held to 0..1 with NaN or infinite
        // values becoming 0. updatedAt comes from the wrapper, not from the value.
        return TvArticlePosition(
            index = value.optInt("index").coerceAtLeast(0),
            offset = value.optInt("offset").coerceAtLeast(0),
            progress = value.optDouble("progress", 0.0).toFloat().takeIf { it.isFinite() }
                ?.coerceIn(0f, 1f) ?: 0f,
            updatedAt = item.optLong("updatedAt"),
        )
    }

    @Synchronized
    fun saveArticle(card: TvBlogCard, position: TvArticlePosition, expectedOwner: String) {
        if (ownerKey != expectedOwner) return
        val normalizedUrl = canonicalArticleUrl(card.url) ?: return
        val saved = safeObject(preferences().getString(KEY_SAVED_ITEMS, null))
        val pending = safeObject(preferences().getString(KEY_PENDING_SAVED_ITEMS, null))
        val updatedAt = position.updatedAt
        // savedAt rises strictly per article: an incoming stamp of 500 after a stored 800 becomes
        // 801.
        val previousUpdatedAt = articlePosition(normalizedUrl)?.updatedAt ?: 0L
        val savedAt = maxOf(updatedAt, previousUpdatedAt + 1)
        val positionValue = JSONObject()
            .put("index", position.index)
            .put("offset", position.offset)
            .put("progress", position.progress.coerceIn(0f, 1f))
            .put("savedAt", savedAt)
            .put("url", normalizedUrl)
        val positionSnapshot = JSONObject()
            .put("updatedAt", savedAt)
            .put("deleted", false)
            .put("value", positionValue)
        // Position and history entries share savedAt. History is keyed by the card's raw URL,
        // while the position uses the canonical one.
        saved.put("article_position:$normalizedUrl", positionSnapshot)
        val historyValue = JSONObject()
            .put("kind", "ARTICLE")
            .put("id", card.url)
            .put("url", card.url)
            .put("title", card.title)
            .put("subtitle", card.subtitle)
            .put("imageUrl", card.imageUrl)
            .put("visitedAt", savedAt)
        val historySnapshot = JSONObject()
            .put("updatedAt", savedAt)
            .put("deleted", false)
            .put("value", historyValue)
        saved.put("history:ARTICLE:${card.url}", historySnapshot)
        // Only signed-in owners queue both entries for upload.
        if (ownerKey != GUEST_OWNER) {
            pending.put("article_position:$normalizedUrl", positionSnapshot)
            pending.put("history:ARTICLE:${card.url}", historySnapshot)
        }
        // check throws if the commit fails, before any signal fires.
        check(preferences().edit()
            .putString(KEY_SAVED_ITEMS, saved.toString())
            .putString(KEY_PENDING_SAVED_ITEMS, pending.toString())
            .commit())
        events.tryEmit(Unit)
        dirtyEvents.tryEmit(Unit)
    }

    @Synchronized
    fun continueArticles(): List<TvBlogCard> {
        val saved = safeObject(preferences().getString(KEY_SAVED_ITEMS, null))
        // History values are indexed by canonical URL so each position can find its title and
        // image.
        val history = saved.keys().asSequence()
            .filter { it.startsWith("history:ARTICLE:") }
            .mapNotNull { saved.optJSONObject(it)?.takeUnless { item -> item.optBoolean("deleted") }?.optJSONObject("value") }
            .associateBy { canonicalArticleUrl(it.optString("url")) }
        return saved.keys().asSequence()
            .filter { it.startsWith("article_position:") }
            .mapNotNull { key ->
                val url = canonicalArticleUrl(key.removePrefix("article_position:")) ?: return@mapNotNull null
                val entry = saved.optJSONObject(key)
                if (entry == null || entry.optBoolean("deleted")) return@mapNotNull null
                // Re-read through articlePosition so the clamped values are used.
                val position = articlePosition(url) ?: return@mapNotNull null
                // Articles at progress 0.999 or more, and ones still at the very top, are not
                // offered.
                if (position.progress >= 0.999f || (position.index == 0 && position.offset == 0)) return@mapNotNull null
                val item = history[url]
                // Without history, a generic title is used. optString yields the text null for
                // JSON null, which is filtered out.
                position.updatedAt to TvBlogCard(
                    null,
                    title = item?.optString("title")?.takeIf(String::isNotBlank)
                        ?: "Продолжить чтение",
                    subtitle = item?.optString("subtitle")?.takeUnless { it == "null" },
                    imageUrl = item?.optString("imageUrl")?.takeUnless { it == "null" },
                    url = url,
                    progress = position.progress,
                )
            }
            .sortedByDescending { it.first }
            .take(24)
            .map { it.second }
            .toList()
    }

    @Synchronized
    fun pendingSync(owner: String): JSONObject? {
        // Guests and stale owners get null, as does a call with nothing pending.
        if (owner != ownerKey || owner == GUEST_OWNER) return null
        val progress = TvPlaybackProgressCodec.read(
            preferences().getString(KEY_PENDING_FILE_PROGRESS, null),
        )
        val pendingSaved = safeObject(preferences().getString(KEY_PENDING_SAVED_ITEMS, null))
        val data = JSONObject()
        if (progress.isNotEmpty()) {
            // Each part is nested as serialized JSON text under its key, which is the form
            // mergeSync reads back.
            data.put(KEY_FILE_PROGRESS, TvPlaybackProgressCodec.write(progress))
        }
        if (pendingSaved.length() > 0) {
            data.put(KEY_SYNC_SAVED_ITEMS, pendingSaved.toString())
        }
        // keyMeta stamps each data key present so far with the current instant.
        val keys = JSONObject()
        val dataKeys = data.keys()
        while (dataKeys.hasNext()) {
            keys.put(dataKeys.next(), Instant.now().toString())
        }
        val removals = JSONObject()
        // The emptiness check runs only after collections.writePending has had the three objects.
        collections.writePending(owner, data, removals, keys)
        if (data.length() == 0 && removals.length() == 0) return null
        // Pending maps are not cleared here; mergeSync drops entries once the server returns an
        // equal or newer updatedAt.
        return JSONObject()
            .put("v", 2)
            .put("delta", true)
            .put("data", data)
            .put("keyMeta", keys)
            .put("removals", removals)
    }

    @Synchronized
    fun mergeSync(owner: String, snapshot: JSONObject) {
        if (owner != ownerKey || owner == GUEST_OWNER) return
        // Collections merge first, before the data check below can throw.
        collections.merge(owner, snapshot)
        val remoteData = snapshot.optJSONObject("data")
            ?: throw CinemaApiException("Сервер не вернул состояние аккаунта")
        val local = TvPlaybackProgressCodec.read(preferences().getString(KEY_FILE_PROGRESS, null))
        val pending = TvPlaybackProgressCodec.read(
            preferences().getString(KEY_PENDING_FILE_PROGRESS, null),
        )
        val remote = TvPlaybackProgressCodec.read(
            remoteData.optString(KEY_FILE_PROGRESS, "{}"),
        )
        // Removal stamps are ISO instants per file key. An unparsable stamp becomes 0, which
        // removes nothing because read keeps only positive updatedAt values. A removal at or after
        // an entry's updatedAt deletes that entry locally and from pending.
        val remoteMeta = snapshot.optJSONObject("removals")?.optJSONObject(KEY_FILE_PROGRESS)
        remoteMeta?.keys()?.forEach { key ->
            val removedAt = runCatching { Instant.parse(remoteMeta.optString(key)).toEpochMilli() }
                .getOrDefault(0L)
            if (removedAt >= local[key]?.updatedAt ?: Long.MAX_VALUE) local.remove(key)
            if (removedAt >= pending[key]?.updatedAt ?: Long.MAX_VALUE) pending.remove(key)
        }
        remote.forEach { (fileId, position) ->
            val removedAt = runCatching { Instant.parse(remoteMeta?.optString(fileId)).toEpochMilli() }
                .getOrDefault(0L)
            // A remote entry counts only if it is newer than its own removal. On a tie with local,
            // the remote copy wins, keeping the local workId and kind where the remote lacks them.
            if (position.updatedAt > removedAt) {
                val current = local[fileId]
                if (position.updatedAt >= current?.updatedAt ?: 0L) {
                    local[fileId] = position.copy(
                        workId = position.workId ?: local[fileId]?.workId,
                        kind = position.kind ?: local[fileId]?.kind,
                    )
                }
                // Pending is cleared once the server holds an equal or newer stamp; newer local
                // edits stay pending.
                if (position.updatedAt >= pending[fileId]?.updatedAt ?: Long.MAX_VALUE) pending.remove(fileId)
            }
        }
        val localSaved = safeObject(preferences().getString(KEY_SAVED_ITEMS, null))
        val pendingSaved = safeObject(preferences().getString(KEY_PENDING_SAVED_ITEMS, null))
        val remoteSaved = safeObject(remoteData.optString(KEY_SYNC_SAVED_ITEMS, "{}"))
        val savedKeys = remoteSaved.keys()
        while (savedKeys.hasNext()) {
            val key = savedKeys.next()
            // Only article positions and article history are merged here.
            if (!key.startsWith("article_position:") && !key.startsWith("history:ARTICLE:")) continue
            val item = remoteSaved.optJSONObject(key) ?: continue
            val updatedAt = item.optLong("updatedAt")
            val current = localSaved.optJSONObject(key)
            val currentUpdatedAt = current?.optLong("updatedAt") ?: 0L
            // Remote wins when newer, or on an equal stamp when it is a deletion of an item held
            // locally.
            if (updatedAt > currentUpdatedAt ||
                (current != null && updatedAt == currentUpdatedAt && item.optBoolean("deleted"))) {
                localSaved.put(key, item)
            }
            if (updatedAt >= (pendingSaved.optJSONObject(key)?.optLong("updatedAt") ?: Long.MAX_VALUE)) {
                pendingSaved.remove(key)
            }
        }
        check(preferences().edit()
            .putString(KEY_FILE_PROGRESS, TvPlaybackProgressCodec.write(local))
            .putString(KEY_PENDING_FILE_PROGRESS, TvPlaybackProgressCodec.write(pending))
            .putString(KEY_SAVED_ITEMS, localSaved.toString())
            .putString(KEY_PENDING_SAVED_ITEMS, pendingSaved.toString())
            .commit())
        // Only changes fires, so a merge does not look like a local edit.
        events.tryEmit(Unit)
    }

    @Synchronized
    fun resolveRemotePositions(owner: String, data: JSONObject) {
        // Fills in a missing workId or kind on existing local entries from server items. Values
        // already set are kept, and files not stored locally are skipped.
        if (owner != ownerKey) return
        val local = TvPlaybackProgressCodec.read(preferences().getString(KEY_FILE_PROGRESS, null))
        val items = data.optJSONArray("items") ?: return
        for (index in 0..<items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val fileId = item.optLong("fileId").takeIf { it > 0L } ?: continue
            val kind = item.optString("kind").takeIf { it == "audio" || it == "video" } ?: continue
            val position = local[fileId.toString()] ?: continue
            local[fileId.toString()] = position.copy(
                workId = position.workId ?: item.optLong("workId").takeIf { it > 0L },
                kind = position.kind ?: kind,
            )
        }
        // Commits and signals even when nothing changed.
        check(preferences().edit()
            .putString(KEY_FILE_PROGRESS, TvPlaybackProgressCodec.write(local))
            .commit())
        events.tryEmit(Unit)
    }

    /**
     * True when any entry still lacks workId or kind, which are the fields resolveRemotePositions
     * fills in.
     */
    @Synchronized
    fun hasUnresolvedPositions(): Boolean =
        TvPlaybackProgressCodec.read(preferences().getString(KEY_FILE_PROGRESS, null))
            .values
            .any { it.workId == null || it.kind == null }

    private fun preferences(): SharedPreferences = prefs(ownerKey)

    /**
     * Signed-in owners get a file named after their numeric id.
     */
    private fun prefs(owner: String): SharedPreferences =
        appContext.getSharedPreferences(
            if (owner == GUEST_OWNER) GuestKey else "dorvolia_tv_playback_user_$owner",
            Context.MODE_PRIVATE,
        )

    /**
     * Missing or corrupt JSON reads as an empty object, so the next write replaces it.
     */
    private fun safeObject(value: String?): JSONObject =
        runCatching { JSONObject(value ?: "{}") }.getOrDefault(JSONObject())

    private companion object {
        const val GuestKey = "dorvolia_tv_guest_playback_v1"
        const val GUEST_OWNER = "guest"
        const val MinimumAudioBoundarySeconds = 15L * 60L
        const val MaximumCachedWorks = 400
        // On the first track, resume points before 5 s count as not started in queueResume.
        const val mainIntroEndMs = 5_000L
        const val KEY_FILE_PROGRESS = "dorvolia_file_positions"
        const val KEY_KIND_PROGRESS = "dorvolia_tv_kind_positions"
        const val KEY_PENDING_FILE_PROGRESS = "pending_file_positions"
        const val KEY_SAVED_ITEMS = "saved_items"
        const val KEY_PENDING_SAVED_ITEMS = "pending_saved_items"
        const val KEY_SYNC_SAVED_ITEMS = "dorvolia_saved_items"
        const val KEY_WORK_CARDS = "work_cards"
        const val KEY_GUEST_MIGRATION_ID = "migration_id"
        const val KEY_GUEST_MIGRATION_OWNER = "migration_owner"
        const val KEY_GUEST_MIGRATION_PREFIX = "guest_migration_"
        const val KEY_AUTOPLAY_NEXT = "autoplay_next"
        const val KEY_SUBTITLES = "subtitles_enabled"
        const val KEY_SPEED = "dorvolia_player_speed"
        const val KEY_LAST_KIND = "dorvolia_player_last_kind"
        // These are the same work ids as the exemption in TvPlaybackProgressCodec.snapshot, which
        // applies the rule on save while position applies it on read.
        val audioBoundaryExceptions = setOf(71L, 4_328L)
    }

}
