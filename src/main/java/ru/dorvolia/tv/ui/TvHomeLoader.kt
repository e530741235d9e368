/*
 * Starts the home screen loads as sibling coroutines: home, one per editorial section, blog, then
 * fund. Each load receives the same state to fill in.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import ru.dorvolia.tv.data.CinemaApi
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.TvContentRepository
import ru.dorvolia.tv.data.TvSection

/**
 * Параллельная загрузка данных домашнего экрана в [CoroutineScope] вызывающего.
 * Все загрузки делят один общий [Semaphore].
 */
internal fun CoroutineScope.loadTvHome(
    editorial: List<TvSection>,
    state: TvHomeState,
    api: CinemaApi,
    slots: Semaphore,
    library: CinemaLibraryRepository,
    content: TvContentRepository,
    fundApi: FundApi,
): Job {
    launch { loadHomeSlot(slots, state, api) }
    editorial.forEach { section -> launch { loadSectionSlot(section, state, library, slots) } }
    launch { loadBlogSlot(state, content, slots) }
    // Only the fund load's Job is returned. Joining or cancelling it leaves the other loads alone;
    // they remain children of the receiver scope.
    return launch {
        loadWithSlot(slots, state, "fund") {
            // The call runs on Dispatchers.IO, and state.fund is assigned only after it returns.
            state.fund = withContext(Dispatchers.IO) {
                fundApi.loadCampaigns(0, 8).items
            }
        }
    }
}
