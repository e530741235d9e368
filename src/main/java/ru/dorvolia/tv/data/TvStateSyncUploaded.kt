/*
 * Sends dirty sync JSON through pushSync and returns the JSON it gives back.
 */
package ru.dorvolia.tv.data

import org.json.JSONObject

internal suspend fun uploaded(client: AppApiClient, dirty: JSONObject): JSONObject =
    client.pushSync(dirty)
