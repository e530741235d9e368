/*
 * Click action that switches the session to the source at sourceIndex, then calls onInteract.
 */
package ru.dorvolia.tv.ui

internal class SourceSelectAction(
    private val session: TvPlaybackSession,
    private val sourceIndex: Int,
    private val onInteract: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        session.selectSource(sourceIndex)
        onInteract()
    }
}
