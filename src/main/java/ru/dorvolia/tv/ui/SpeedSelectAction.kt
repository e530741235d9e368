/*
 * Click action that passes speed to the session's chooseSpeed, then calls onInteract.
 */
package ru.dorvolia.tv.ui

internal class SpeedSelectAction(
    private val session: TvPlaybackSession,
    private val speed: Float,
    private val onInteract: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        session.chooseSpeed(speed)
        onInteract()
    }
}
