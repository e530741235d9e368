package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * Asks the server which work and kind the locally saved files belong to. Needs the authorized
 * client, since the answer is per account.
 */
internal suspend fun resolved(client: AppApiClient): JSONObject =
    client.getData("/api/app/v1/cinema/progress?limit=200")
