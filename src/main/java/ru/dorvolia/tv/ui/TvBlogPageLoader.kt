/*
 * Fetches the blog page at the state's current offset from the repository.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvBlogPage
import ru.dorvolia.tv.data.TvContentRepository

suspend fun loadBlogPage(repository: TvContentRepository, state: TvBlogState): TvBlogPage {
    return repository.blog(state.offset)
}
