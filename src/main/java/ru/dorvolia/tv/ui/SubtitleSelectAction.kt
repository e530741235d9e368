/*
 * Click action that selects the given subtitle stream on the session, then calls onInteract.
 */
package ru.dorvolia.tv.ui

internal class SubtitleSelectAction(
    private val session: TvPlaybackSession,
    private val stream: TvStreamChoice,
    private val onInteract: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        session.selectSubtitleStream(stream)
        onInteract()
    }
}
