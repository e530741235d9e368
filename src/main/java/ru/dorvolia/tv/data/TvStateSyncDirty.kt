package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * The delta still waiting for upload, or null when nothing is pending for this user.
 */
internal suspend fun dirty(owner: TvStateSync, userId: String): JSONObject? =
    owner.store.pendingSync(userId)
