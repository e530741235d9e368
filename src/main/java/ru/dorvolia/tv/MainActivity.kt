/*
 * Builds the app's services once per onCreate and hands them to the Compose UI. Style and reading
 * settings are loaded first. Then a single AppApiClient is created and passed to every API,
 * repository, account and sync object below, while the playback store is shared by the account
 * manager and the state sync. The only state held in the activity's composition is the splash
 * flag, which CinemaApp receives along with the services.
 */
package ru.dorvolia.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.delay
import ru.dorvolia.tv.data.AppApiClient
import ru.dorvolia.tv.data.CinemaApi
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.FundApi
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvContentRepository
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvStateSync
import ru.dorvolia.tv.data.update.TvUpdateRepository
import ru.dorvolia.tv.ui.CinemaApp
import ru.dorvolia.tv.ui.TvReadingSettings
import ru.dorvolia.tv.ui.TvSplashDurationMillis
import ru.dorvolia.tv.ui.TvStyle

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both loads run before setContent, so the UI composed below is only built after them.
        TvStyle.load(this)
        TvReadingSettings.load(this)
        // The portal base address comes from the JVM system property when it is set, otherwise the
        // built-in default is used.
        val client = AppApiClient(System.getProperty("ru.dorvolia.tv.portal") ?: "https://tv-portal.example")
        val cinemaApi = CinemaApi(client)
        val fundApi = FundApi(client)
        val cinemaLibraryRepository = CinemaLibraryRepository(client)
        val playbackStore = TvPlaybackProgressStore(this)
        val contentRepository = TvContentRepository(client)
        val accountManager = TvAccountManager(this, client, playbackStore)
        val stateSyncManager = TvStateSync(accountManager, playbackStore, client)
        val updateRepository = TvUpdateRepository(context = applicationContext, api = client)

        setContent {
            var showSplash by rememberSaveable { mutableStateOf(true) }
            // Keep the splash for a few seconds after the first frame, once per saved state
            LaunchedEffect(Unit) {
                // The effect is keyed on Unit, so it is not restarted when showSplash flips to
                // false, and a recreated activity whose saved flag is already false skips the
                // wait.
                if (showSplash) { withFrameNanos { }; delay(TvSplashDurationMillis); showSplash = false }
            }
            CinemaApp(
                cinemaApi = cinemaApi,
                fundApi = fundApi,
                cinemaLibraryRepository = cinemaLibraryRepository,
                contentRepository = contentRepository,
                playbackStore = playbackStore,
                accountManager = accountManager,
                stateSyncManager = stateSyncManager,
                updateRepository = updateRepository,
                showSplash = showSplash,
            )
        }
    }
}
