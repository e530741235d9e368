/*
 * Turns D-pad presses on a seek bar into a pending preview held in a caller-owned MutableState.
 * Nothing is sought until a confirm key is pressed. While disabled, every event returns false so
 * it passes on unhandled. Up calls onChapters without touching the preview.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import ru.dorvolia.tv.data.TvMediaChapter
import ru.dorvolia.tv.data.tvSnapToChapter

// Left/right move a preview position snapped to chapters; center/enter commits it.
internal class TvSeekBarKeyHandler(
    private val enabled: Boolean,
    private val backSeconds: Int,
    private val forwardSeconds: Int,
    private val position: Long,
    private val duration: Long,
    private val chapters: List<TvMediaChapter>,
    private val onScrubbing: (Boolean) -> Unit,
    private val onInteract: () -> Unit,
    private val onConfirm: (Long) -> Unit,
    private val onChapters: () -> Unit,
    private val preview: MutableState<Long?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false even for keys handled on key-down, so each press acts once.
        if (event.type != KeyEventType.KeyDown || !enabled) return false
        return when (event.key) {
            Key.DirectionLeft, Key.DirectionRight -> {
                // For example, backSeconds = 10 gives a delta of -10000 ms; multiplying by 1000L
                // makes the product a Long.
                val delta = if (event.key == Key.DirectionLeft) -backSeconds * 1000L else forwardSeconds * 1000L
                // Starting from the pending preview lets presses add up: from 60000 ms, two right
                // presses with forwardSeconds = 10 aim at 80000 ms before clamping and snapping.
                val start = preview.value ?: position
                preview.value =
                    tvSnapToChapter(
                        positionMs = tvSeekTargetMs(start, duration, delta),
                        durationMs = duration,
                        chapters = chapters,
                    )
                onScrubbing(true)
                onInteract()
                true
            }
            Key.DirectionCenter, Key.Enter -> {
                // With no pending preview, this confirms the current position.
                onConfirm(preview.value ?: position)
                // Clearing the preview makes the next step start again from position.
                preview.value = null
                onScrubbing(false)
                onInteract()
                true
            }
            Key.DirectionUp -> {
                onChapters()
                true
            }
            else -> false
        }
    }
}
