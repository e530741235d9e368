/*
 * Returns the store's progress map as is and does no thread switch, so callers choose the
 * dispatcher.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaProgress
import ru.dorvolia.tv.data.TvPlaybackProgressStore

internal class TvPlaybackProgressIoLoader(private val store: TvPlaybackProgressStore) {
    fun load(): Map<Long, CinemaProgress> = store.progress()
}
