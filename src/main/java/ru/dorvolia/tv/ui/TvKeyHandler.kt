/*
 * Turns remote-control key events into playback actions on a session, returning true when the
 * event is consumed. Media keys act on key-down whatever the screen shows, while D-pad keys act
 * only while the controls are hidden; every handled key calls interact(). The consumeCenterUp
 * state, shared with the caller, swallows the rest of a center or enter press once it has paused
 * playback. D-pad seeks also set seekAfterReveal for the caller to read.
 */
package ru.dorvolia.tv.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TvKeyHandler(
    private val session: TvPlaybackSession,
    private val interact: () -> Unit,
    private val consumeCenterUp: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val seekAfterReveal: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val keyEvent = event.nativeKeyEvent
        // Enter and NumPadEnter count as center keys for swallowing, though only DirectionCenter
        // and Enter can start a pause below.
        val centerKey = event.key in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)
        // While the flag is set, every event of a center key (down, repeat or up) is consumed; the
        // key-up clears it, so the next press is handled fresh.
        if (centerKey && consumeCenterUp.value) {
            if (event.type == KeyEventType.KeyUp) {
                consumeCenterUp.value = false
            }
            return true
        }
        // From here on only key-down events act; key-up and other types go back to the caller
        // unhandled.
        if (event.type != KeyEventType.KeyDown) return false
        when (keyEvent.keyCode) {
            NativeKeyEvent.KEYCODE_MEDIA_PLAY -> {
                session.play()
                interact()
                return true
            }
            NativeKeyEvent.KEYCODE_MEDIA_PAUSE,
            NativeKeyEvent.KEYCODE_MEDIA_STOP,
            -> {
                session.pause()
                interact()
                return true
            }
            NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Holding the key sends repeats; only the first down toggles, though each repeat
                // still counts as interaction.
                if (keyEvent.repeatCount == 0) session.toggle()
                interact()
                return true
            }
            NativeKeyEvent.KEYCODE_MEDIA_NEXT -> {
                session.next()
                interact()
                return true
            }
            NativeKeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                session.previous()
                interact()
                return true
            }
            NativeKeyEvent.KEYCODE_MEDIA_REWIND -> {
                // seekBack and seekForward are seconds, so a setting of 10 becomes a delta of -10
                // 000 ms.
                session.seekBy(-session.seekBack * 1_000L)
                interact()
                return true
            }
            NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                session.seekBy(session.seekForward * 1_000L)
                interact()
                return true
            }
        }
        // D-pad keys only act directly while the controls are hidden.
        if (!controlsVisible.value) when (event.key) {
            Key.DirectionLeft -> {
                session.seekBy(-session.seekBack * 1_000L)
                seekAfterReveal.value = true
                interact()
                return true
            }
            Key.DirectionRight -> {
                session.seekBy(session.seekForward * 1_000L)
                seekAfterReveal.value = true
                interact()
                return true
            }
            Key.DirectionUp, Key.DirectionDown -> {
                interact()
                return true
            }
            Key.DirectionCenter, Key.Enter -> {
                if (!consumeCenterUp.value) {
                    session.pause()
                    interact()
                }
                // Setting the flag makes the check at the top swallow this press's remaining
                // events up to its key-up.
                consumeCenterUp.value = true
                return true
            }
        }
        // Unhandled keys, and every D-pad key while the controls are visible, return false so
        // other handlers receive them.
        return false
    }
}
