/*
 * Wraps a playback state holder as a one-argument callback that hands each request to askPlay.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState

private class AskPlayRef8(
    private val playback: MutableState<TvPlaybackRequest?>,
) : Function1<TvPlaybackRequest, Unit> {
    override fun invoke(request: TvPlaybackRequest) = askPlay(
        playback,
        request,
    )
}
