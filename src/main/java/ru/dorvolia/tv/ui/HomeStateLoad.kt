/*
 * Stores the home payload in state.home after fetching it on Dispatchers.IO.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.CinemaApi

internal suspend fun loadHomeState(state: TvHomeState, api: CinemaApi) {
    state.home = withContext(Dispatchers.IO) { fetchHome(api) }
}
