package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * Merges the copy read back after an upload; this is what clears the pending marks the server
 * has caught up with.
 */
internal suspend fun applyConfirmed(owner: TvStateSync, userId: String, data: JSONObject) {
    owner.store.mergeSync(userId, data)
}
