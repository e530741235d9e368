/*
 * Fills state.blog by running the blocking blog fetch on the IO dispatcher.
 */
package ru.dorvolia.tv.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.TvContentRepository

internal suspend fun loadBlogState(
    state: TvHomeState,
    content: TvContentRepository,
) {
    state.blog = withContext(Dispatchers.IO) { fetchBlog(content) }
}
