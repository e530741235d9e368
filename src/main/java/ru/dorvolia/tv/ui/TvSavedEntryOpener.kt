/*
 * Function object that holds the scope, router, context, FundApi, library repository and playback
 * request state, and forwards each saved entry with all of them to openSaved.
 */
package ru.dorvolia.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.TvSavedEntry

internal class TvSavedEntryOpener(
    private val scope: CoroutineScope,
    private val router: TvRouter,
    private val context: Context,
    private val fundApi: FundApi,
    private val library: CinemaLibraryRepository,
    private val playback: MutableState<TvPlaybackRequest?>,
) : (TvSavedEntry) -> Unit {
    override fun invoke(entry: TvSavedEntry) {
        openSaved(scope, router, context, fundApi, library, playback, entry)
    }
}
