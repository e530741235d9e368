/*
 * Click action that selects queue entry itemIndex in the session, then calls onInteract.
 */
package ru.dorvolia.tv.ui

internal class TvQueueSelectAction(
    private val session: TvPlaybackSession,
    private val itemIndex: Int,
    private val onInteract: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        session.select(itemIndex)
        onInteract()
    }
}
