/*
 * Jumps the work screen's list back to index 0, the same as ScrollListToTop.
 */
package ru.dorvolia.tv.ui

internal class ScrollListToTopSecond(
    private val state: TvWorkScreenState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        state.list.scrollToItem(0)
    }
}
