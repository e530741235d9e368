/*
 * Cleanup for a playback screen's Compose effect: it stops observing the lifecycle owner, then
 * closes the session.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TvPlaybackDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val session: TvPlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        session.close()
    }
}
