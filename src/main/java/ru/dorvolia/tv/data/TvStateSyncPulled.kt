package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * Pulls the account snapshot with the remembered ETag, so an unchanged server copy comes back as a
 * null snapshot instead of a full download.
 */
internal suspend fun pulled(client: AppApiClient, etag: String?): Pair<JSONObject?, String?> =
    client.syncSnapshot(etag)
