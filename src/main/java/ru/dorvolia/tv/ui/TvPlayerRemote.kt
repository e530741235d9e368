/*
 * Turns confirm-key presses into a single action per physical press, so key-down repeats while the
 * button is held never run the action again.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

/**
 * Runs [activate] on the first key-down of a confirm key and ignores further key-downs
 * until that key is released. Confirm keys are always consumed.
 */
@Composable
fun Modifier.tvPlayerActivation(enabled: Boolean, activate: () -> Unit): Modifier {
    // held survives recomposition and is set by every confirm key-down, even while disabled, so a
    // press that began while disabled cannot fire until it is released.
    var held by remember { mutableStateOf(false) }
    // Lets the handler always call the latest activate passed in.
    val currentAction by rememberUpdatedState(activate)
    return onPreviewKeyEvent { event ->
        val key = event.key
        if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter) {
            when (event.type) {
                KeyEventType.KeyDown -> {
                    if (!held && enabled) currentAction()
                    held = true
                }
                // For example, a down fires, repeated downs are ignored, and the up re-arms the
                // next press.
                KeyEventType.KeyUp -> held = false
                else -> Unit
            }
            // Every event type of a confirm key is consumed here, while all other keys return
            // false and keep propagating.
            true
        } else false
    }
}
