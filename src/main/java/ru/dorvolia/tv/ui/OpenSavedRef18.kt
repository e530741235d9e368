/*
 * Captures a coroutine scope, router, Android context, FundApi, library repository and playback
 * state once. A saved entry can then be opened through openSaved with a single argument.
 */
package ru.dorvolia.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.TvSavedEntry

private class OpenSavedRef18(
    private val scope: CoroutineScope,
    private val router: TvRouter,
    private val context: Context,
    private val api: FundApi,
    private val repository: CinemaLibraryRepository,
    private val playback: MutableState<TvPlaybackRequest?>,
) : Function1<TvSavedEntry, Unit> {
    /**
     * The captured values go to openSaved in constructor order, with the entry last. The state
     * holder itself is passed rather than its value, so any change openSaved makes to it reaches
     * every reader of that state.
     */
    override fun invoke(entry: TvSavedEntry) = openSaved(
        scope,
        router,
        context,
        api,
        repository,
        playback,
        entry,
    )
}
