/*
 * Runs the blog load through loadWithSlot under the fixed key "blog", passing on the caller's
 * semaphore.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.sync.Semaphore
import ru.dorvolia.tv.data.TvContentRepository

internal suspend fun loadBlogSlot(
    state: TvHomeState,
    content: TvContentRepository,
    semaphore: Semaphore,
) {
    loadWithSlot(
        semaphore = semaphore,
        state = state,
        key = "blog",
    ) {
        loadBlogState(state, content)
    }
}
