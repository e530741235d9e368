package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * What is still pending after the confirmation was merged, compared by the caller with what was
 * sent.
 */
internal suspend fun remaining(owner: TvStateSync, userId: String): JSONObject? =
    owner.store.pendingSync(userId)
