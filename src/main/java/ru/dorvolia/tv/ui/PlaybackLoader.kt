/*
 * Loads a card's full work on the IO dispatcher. If the work has playable tracks, it publishes a
 * playback request into shared Compose state, starting at index 0. Any other failure sends the
 * user to the work screen through the supplied callback.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaLibraryRepository

internal class PlaybackLoader(
    private val material: CinemaCard,
    private val library: CinemaLibraryRepository,
    private val playback: MutableState<TvPlaybackRequest?>,
    private val router: TvRouter,
    private val openWork: (TvRouter, CinemaCard) -> Unit
) {
    suspend fun load() {
        try {
            val work = withContext(Dispatchers.IO) { library.work(material.id) }
            // Prefer video when at least one video track is playable, otherwise fall back to audio.
            val useVideo = work.video.any { it.playbackUrl != null }
            val tracks = (if (useVideo) work.video else work.audio).filter { it.playbackUrl != null }
            // If no track is playable, the playback state stays unchanged and no navigation
            // happens.
            if (tracks.isNotEmpty()) {
                playback.value = TvPlaybackRequest(work, tracks, 0, useVideo, true, true)
            }
        } catch (problem: CancellationException) {
            // Cancellation is rethrown so that a cancelled load stops quietly instead of opening
            // the work screen.
            throw problem
        } catch (problem: Exception) {
            openWork(router, material)
        }
    }
}
