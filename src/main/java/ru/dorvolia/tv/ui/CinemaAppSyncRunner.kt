/*
 * Exposes TvStateSync.run as a suspend call made by invoking this object.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvStateSync

internal class CinemaAppSyncRunner(private val sync: TvStateSync) {
    suspend operator fun invoke() {
        sync.run()
    }
}
