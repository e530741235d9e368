/*
 * Scrolls the state's grid back to its first item, suspending until the scroll is done.
 */
package ru.dorvolia.tv.ui

suspend fun scrollGridToTop(state: TvBlogState) {
    state.grid.scrollToItem(0)
}
