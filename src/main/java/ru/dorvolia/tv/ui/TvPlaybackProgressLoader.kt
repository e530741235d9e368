/*
 * Returns the store's progress map unchanged, reading on whichever thread calls load.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaProgress
import ru.dorvolia.tv.data.TvPlaybackProgressStore

internal class TvPlaybackProgressLoader(private val store: TvPlaybackProgressStore) {
    fun load(): Map<Long, CinemaProgress> = store.progress()
}
