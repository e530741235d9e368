package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * Merges a pulled snapshot into the store; mergeSync itself drops it if the owner has changed.
 */
internal suspend fun applyPulled(owner: TvStateSync, userId: String, snapshot: JSONObject) {
    owner.store.mergeSync(userId, snapshot)
}
