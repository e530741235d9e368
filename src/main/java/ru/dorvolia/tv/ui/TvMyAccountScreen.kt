/*
 * Renders the account page: a header with sync and sign-out chips, a status line, an optional
 * error, the saved rails and an account-deletion button. Scroll position, focus requesters, rail
 * callbacks and the return position all live in TvAccountPageState, so they survive leaving and
 * re-entering this composable. The screen wires rail edge navigation to the sync chip and the
 * deletion button, registers a back-to-top action, and on entry either restores the saved rail
 * focus or focuses the first rail. Sign-out runs in a coroutine guarded by the busy flag.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.TvAccountManager
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry
import ru.dorvolia.tv.data.TvStateSync

@Composable
fun TvMyAccountScreen(
    account: TvAccountManager,
    sync: TvStateSync,
    store: TvPlaybackProgressStore,
    page: TvAccountPageState,
    open: (TvSavedEntry) -> Unit,
    openAll: (Boolean) -> Unit,
) {
    val accountState by account.state.collectAsState()
    val syncStatus by sync.status.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Both requesters are taken from page state by key so the rail callbacks set below can target
    // them.
    val syncRequester = page.focus("sync")
    val deleteRequester = page.focus("delete")

    // SideEffect reassigns the callbacks after every successful composition, so they always hold
    // the current requesters.
    SideEffect {
        // Pressing up from the first rail moves focus to the sync chip and passes a scroll-to-top
        // action along with it.
        page.rails.firstRowUp = { tvInitialFocus(syncRequester) { page.scroll.scrollTo(0) } }
        // Below the last rail only the deletion link is left.
        page.rails.lastRowDown = { runCatching { deleteRequester.requestFocus() } }
    }
    // The first lambda reports whether the page is already at the top. The second scrolls up,
    // focuses the first rail, waits a frame and scrolls to 0 again, so that any scroll caused by
    // the focus change is undone.
    RegisterTvScreen(
        { page.scroll.value == 0 },
        {
            page.scroll.scrollTo(0)
            page.rails.first()
            withFrameNanos { }
            page.scroll.scrollTo(0)
        },
    )

    // Restore the saved rail focus when returning, otherwise focus the first rail.
    LaunchedEffect(Unit) {
        // Waits one frame so the rails are laid out and their requesters attached before focus is
        // requested.
        withFrameNanos { }
        // The `!!` cannot fail here because returnKey is checked in the same condition.
        if (page.pending && page.returnKey != null) {
            restoreTvScrollFocus(page.scroll, page.returnOffset, page.rails.requester(page.returnRow, page.returnKey!!))
            // Clearing pending means a later fresh entry takes the first-rail path instead of
            // restoring a stale position.
            page.pending = false
            return@LaunchedEffect
        }
        page.rails.first()
        withFrameNanos { }
        page.scroll.scrollTo(0)
    }

    BoxWithConstraints(Modifier.fillMaxSize().tvSceneBackground()) {
        val railPosterWidth = tvRailPosterWidth(maxHeight, 150.dp)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(page.scroll)
                .padding(start = 28.dp, top = 16.dp, end = 28.dp, bottom = 40.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "Моё",
                    color = TvStyle.text,
                    fontFamily = TvFonts.heading,
                    fontSize = 31.sp,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only requests a sync and does not wait for it; progress shows up through
                    // syncStatus in the line below.
                    LibraryChip("Синхронизировать", onClick = sync::requestSoon, modifier = Modifier.focusRequester(syncRequester))
                    LibraryChip(
                        if (busy) "Выходим…" else "Выйти",
                        onClick = {
                            if (!busy) {
                                // The busy check blocks a second sign-out while one is in flight,
                                // and the chip label changes while it runs.
                                scope.launch {
                                    busy = true
                                    try {
                                        account.signOut()
                                    } catch (failure: CancellationException) {
                                        // Cancellation is rethrown so that leaving the screen is
                                        // not reported as an error. Kotlin's coroutine
                                        // CancellationException is this same JVM class.
                                        throw failure
                                    } catch (failure: Exception) {
                                        errorMessage = AppErrorMessage.from(failure)
                                    } finally {
                                        // Runs on success, failure and cancellation, so the chip
                                        // never stays stuck in its busy state.
                                        busy = false
                                    }
                                }
                            }
                        },
                    )
                }
            }
            // The account name, when not null, comes first. It is followed by the sync message if
            // there is one, else the in-progress text while busy, else the default caption. With
            // no name and nothing to report, only the caption is shown.
            Text(
                listOfNotNull(accountState.name, syncStatus.message ?: if (syncStatus.busy) "Синхронизация…" else "Позиции и коллекции синхронизируются с аккаунтом").joinToString(" · "),
                color = TvStyle.muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            errorMessage?.let {
                Text(
                    it,
                    color = TvStyle.goldSoft,
                    fontSize = 13.sp,
                )
            }
            TvSavedRows(
                store = store,
                page = page,
                posterWidth = railPosterWidth,
                open = open,
                openAll = openAll,
            )
            // This button is the target of lastRowDown and opens the deletion page outside the
            // app.
            TvButton(
                "Удаление аккаунта и данных",
                onClick = { context.openTvExternal("https://portal.example/profile/delete-account") },
                modifier = Modifier.padding(top = 16.dp).focusRequester(deleteRequester),
            )
        }
    }
}
