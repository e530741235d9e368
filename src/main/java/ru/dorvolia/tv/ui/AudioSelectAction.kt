/*
 * Click action that selects the given audio stream on the session, then calls onInteract.
 */
package ru.dorvolia.tv.ui

internal class AudioSelectAction(
    private val session: TvPlaybackSession,
    private val stream: TvStreamChoice,
    private val onInteract: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        session.selectAudioStream(stream)
        onInteract()
    }
}
