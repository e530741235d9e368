package ru.dorvolia.tv.data

import org.json.JSONObject

/**
 * Fills in the work and kind that local positions lack, from the server's progress list.
 */
internal suspend fun applyCorrections(owner: TvStateSync, userId: String, resolved: JSONObject) {
    owner.store.resolveRemotePositions(userId, resolved)
}
