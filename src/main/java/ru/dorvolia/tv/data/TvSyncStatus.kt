/*
 * Sync snapshot published through TvStateSync.status; its defaults are not busy, no lastSynced
 * value and no message.
 */
package ru.dorvolia.tv.data

data class TvSyncStatus(
    val busy: Boolean = false,
    val lastSynced: Long? = null,
    val message: String? = null,
)
