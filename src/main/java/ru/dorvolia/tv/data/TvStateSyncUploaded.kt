package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * Passes the dirty JSON to pushSync and returns its result unchanged.
 */
private suspend fun tvStateSyncUploaded(client: AppApiClient, dirty: JSONObject): JSONObject =
    client.pushSync(dirty)
