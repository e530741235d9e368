/*
 * Wraps the home load in loadWithSlot under the fixed key "home", sharing the semaphore the caller
 * passes in.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.sync.Semaphore
import ru.dorvolia.tv.data.CinemaApi

internal suspend fun loadHomeSlot(
    semaphore: Semaphore,
    state: TvHomeState,
    api: CinemaApi,
) {
    loadWithSlot(
        semaphore = semaphore,
        state = state,
        key = "home",
    ) {
        loadHomeState(state, api)
    }
}
