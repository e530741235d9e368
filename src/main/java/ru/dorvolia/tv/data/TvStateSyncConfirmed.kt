package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * Pulls without an ETag after an upload, so the server always answers with the full merged copy
 * and never with "not modified".
 */
internal suspend fun confirmed(client: AppApiClient): Pair<JSONObject?, String?> =
    client.syncSnapshot(null)
