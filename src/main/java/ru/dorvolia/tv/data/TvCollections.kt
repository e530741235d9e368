/*
 * Keeps each owner's saved collections in SharedPreferences and reconciles them with a server
 * snapshot by comparing timestamps. Each owner's file holds three JSON strings: items (key to id
 * to record), removals (key to id to tombstone time) and pending ("key:id" to edit time in epoch
 * millis). toggle and remove record local edits through change. writePending fills outgoing
 * objects for keys that have pending edits. merge applies a snapshot, keeps the newer side and
 * clears pending entries the server has caught up with. migrateGuest moves guest data into another
 * owner through the same merge.
 */
package ru.dorvolia.tv.data

import android.content.Context
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TvCollections(context: Context) {
    private val app = context.applicationContext
    private fun prefs(owner: String) = app.getSharedPreferences("tv_collections_$owner", Context.MODE_PRIVATE)
    /**
     * Null or unparseable stored text yields an empty object, so a damaged preference reads as an
     * empty collection instead of throwing.
     */
    private fun objectOf(raw: String?) = runCatching { JSONObject(raw ?: "{}") }.getOrDefault(JSONObject())
    /**
     * Accepts epoch millis as a number or numeric string, or an ISO-8601 instant string; null or
     * anything else becomes 0, which ranks older than any real time.
     */
    private fun time(value: Any?) = value?.toString()?.let { it.toLongOrNull() ?: runCatching { Instant.parse(it).toEpochMilli() }.getOrDefault(0L) } ?: 0L
    private fun JSONObject.itemTime() = time(opt("addedAt"))
    /**
     * Records under dorvolia_favorites and dorvolia_watch_later carry their identity in "key";
     * every other collection uses "id".
     */
    private fun itemId(key: String, json: JSONObject) = json.optString(if (key in setOf("dorvolia_favorites", "dorvolia_watch_later")) "key" else "id")

    /**
     * Returns one collection newest first by addedAt; ids whose value is not a JSON object are
     * skipped.
     */
    @Synchronized fun entries(owner: String, key: String): List<TvSavedEntry> =
        objectOf(prefs(owner).getString("items", null)).optJSONObject(key)?.let { value ->
            value.keys().asSequence().mapNotNull { id -> value.optJSONObject(id)?.let { TvSavedEntry(key, id, it) } }.sortedByDescending { time(it.json.opt("addedAt")) }.toList()
        }.orEmpty()

    fun contains(owner: String, key: String, id: String) = entries(owner, key).any { it.id == id }

    /**
     * Builds a snapshot in the shape merge expects from the server (data values are array strings)
     * and merges it. It then marks every guest entry pending with its addedAt, so the next
     * writePending uploads it. Guest prefs are cleared only after the owner commit succeeds; a
     * failed commit throws from check and leaves the guest data in place.
     */
    @Synchronized @Throws(JSONException::class) fun migrateGuest(owner: String) {
        if (owner == "guest") return
        val guest = prefs("guest")
        if (guest.getString("items", null) == null) return
        val guestSnapshot = JSONObject().put("data", JSONObject()).put("removals", objectOf(guest.getString("removals", null)))
        val data = guestSnapshot.getJSONObject("data")
        keys.forEach { key -> data.put(key, JSONArray().also { array -> entries("guest", key).forEach { array.put(it.json) } }.toString()) }
        merge(owner, guestSnapshot)
        val ownerPrefs = prefs(owner)
        val pending = objectOf(ownerPrefs.getString("pending", null))
        keys.forEach { key -> entries("guest", key).forEach { pending.put("$key:${it.id}", it.json.itemTime()) } }
        check(ownerPrefs.edit().putString("pending", pending.toString()).commit())
        check(guest.edit().clear().commit())
    }

    /**
     * Works as a toggle: an existing entry is removed, otherwise a new record stamped with the
     * current instant is stored under the card id as a string.
     */
    @Synchronized fun toggle(owner: String, card: CinemaCard, later: Boolean) {
        val key = if (later) "media_watch_later" else "media_favorites"; val id = card.id.toString()
        val json = if (contains(owner, key, id)) null else JSONObject()
            .put("id", card.id).put("title", card.title).put("subtitle", card.subtitle).put("thumbUrl", card.imageUrl)
            .put("kind", if (card.hasVideo) "video" else "audio").put("href", "https://catalog.example/${card.id}/")
            .put("addedAt", Instant.now().toString())
        change(owner, key, id, json)
    }

    @Synchronized fun remove(owner: String, entry: TvSavedEntry) = change(owner, entry.key, entry.id, null)

    /**
     * Applies one local edit. Deleting writes a tombstone, adding drops any tombstone, and either
     * way pending["key:id"] gets the edit time so writePending will send the key.
     */
    private fun change(owner: String, key: String, id: String, item: JSONObject?) {
        val prefs = prefs(owner); val items = objectOf(prefs.getString("items", null)); val removals = objectOf(prefs.getString("removals", null)); val pending = objectOf(prefs.getString("pending", null))
        val itemGroup = items.optJSONObject(key) ?: JSONObject().also { items.put(key, it) }
        val removalGroup = removals.optJSONObject(key) ?: JSONObject().also { removals.put(key, it) }
        // For an add, the edit time is the record's own addedAt, so the pending stamp equals the
        // time the server will echo back.
        val now = item?.itemTime() ?: System.currentTimeMillis()
        if (item == null) {
            itemGroup.remove(id); removalGroup.put(id, Instant.ofEpochMilli(now).toString())
        } else {
            itemGroup.put(id, item); removalGroup.remove(id)
        }
        pending.put("$key:$id", now)
        // commit is synchronous; check throws IllegalStateException when the write fails.
        check(prefs.edit().putString("items", items.toString()).putString("removals", removals.toString())
            .putString("pending", pending.toString()).commit())
    }

    /**
     * For each key with at least one pending edit, adds the whole local collection as an array
     * string, a send timestamp in meta and the key's stored tombstones. Pending entries stay; only
     * merge removes them once the server reflects them.
     */
    @Synchronized @Throws(JSONException::class) fun writePending(owner: String, data: JSONObject, removals: JSONObject, meta: JSONObject) {
        val prefs = prefs(owner); val pending = objectOf(prefs.getString("pending", null)); val items = objectOf(prefs.getString("items", null)); val storedRemovals = objectOf(prefs.getString("removals", null))
        keys.forEach { key ->
            val sends = pending.keys().asSequence().any { it.startsWith("$key:") }
            if (sends) {
                // getJSONObject throws JSONException if a stored value is not an object, hence the
                // @Throws.
                data.put(key, JSONArray().also { array -> items.optJSONObject(key)?.let { group -> group.keys().forEach { array.put(group.getJSONObject(it)) } } }.toString())
                meta.put(key, Instant.now().toString())
                storedRemovals.optJSONObject(key)?.let { removals.put(key, it) }
            }
        }
    }

    @Synchronized @Throws(JSONException::class) fun merge(owner: String, snapshot: JSONObject) {
        val data = snapshot.optJSONObject("data") ?: return
        val prefs = prefs(owner); val items = objectOf(prefs.getString("items", null)); val removals = objectOf(prefs.getString("removals", null)); val pending = objectOf(prefs.getString("pending", null))
        keys.forEach { key ->
            val group = items.optJSONObject(key) ?: JSONObject().also { items.put(key, it) }
            val removalGroup = removals.optJSONObject(key) ?: JSONObject().also { removals.put(key, it) }
            // Server collections arrive as JSON array strings. An unparseable one skips the item
            // step below, but its tombstones are still applied first.
            val server = runCatching { JSONArray(data.optString(key, "[]")) }.getOrNull()
            snapshot.optJSONObject("removals")?.optJSONObject(key)?.let { tombstones ->
                tombstones.keys().forEach { id ->
                    val tombstone = time(tombstones.opt(id))
                    if (tombstone >= time(removalGroup.opt(id))) removalGroup.put(id, tombstones.get(id))
                    // A server tombstone wins ties: a local item added at 100 and a tombstone at
                    // 100 remove the item. A missing local item reads as 0, so its removal does
                    // nothing.
                    if (tombstone >= time(group.optJSONObject(id)?.itemTime())) group.remove(id)
                    // Pending defaults to Long.MAX_VALUE, so a missing entry never matches; a
                    // present one is cleared once the server's time reaches the local edit time.
                    if (tombstone >= pending.optLong("$key:$id", Long.MAX_VALUE)) pending.remove("$key:$id")
                }
            }
            server ?: return@forEach
            (0 until server.length()).mapNotNull { server.optJSONObject(it) }.forEach { json ->
                val id = itemId(key, json).takeIf(String::isNotBlank) ?: return@forEach
                // A server item is taken only if there is no local tombstone or it is strictly
                // newer: a tombstone at 200 rejects items at 150 or 200 but accepts 201. Among
                // live items, the server copy replaces the local one on an equal or newer addedAt.
                val time = json.itemTime(); if (!removalGroup.has(id) || time > time(removalGroup.opt(id))) {
                    if (time >= time(group.optJSONObject(id)?.itemTime())) group.put(id, json)
                }
                if (time >= pending.optLong("$key:$id", Long.MAX_VALUE)) pending.remove("$key:$id")
            }
        }
        check(prefs.edit().putString("items", items.toString()).putString("removals", removals.toString())
            .putString("pending", pending.toString()).commit())
    }

    companion object {
        /**
         * Ordered set of the nine collection keys. The map's labels are dropped here, and titles
         * repeats them in the same order, so titles[i] names keys.elementAt(i).
         */
        val keys: Set<String> = linkedMapOf("media_favorites" to "Избранные произведения", "media_watch_later" to "Позже",
            "dorvolia_favorites" to "Избранные файлы", "dorvolia_watch_later" to "Файлы на потом",
            "media_author_favorites" to "Избранные авторы", "dorvolia_campaign_favorites" to "Избранные сборы",
            "dorvolia_campaign_later" to "Сборы на потом", "dorvolia_article_favorites" to "Избранные статьи",
            "dorvolia_article_later" to "Статьи на потом").keys
        val titles: List<String> = listOf("Избранные произведения","Позже","Избранные файлы","Файлы на потом","Избранные авторы","Избранные сборы","Сборы на потом","Избранные статьи","Статьи на потом")
    }
}
