package ru.dorvolia.tv.ui

// Scrolls the work screen list back to its first item.
internal class ScrollListToTop(
    private val state: TvWorkScreenState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Index 0 is the first item; the call suspends, so it needs a coroutine.
        state.list.scrollToItem(0)
    }
}
