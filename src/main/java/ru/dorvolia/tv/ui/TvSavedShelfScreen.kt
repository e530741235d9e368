/*
 * Shows a five-column TV grid of saved entries from the progress store, either the "later" list or
 * favourites depending on route.later, under a heading, with an empty-state message when there are
 * none. Store change events bump a revision counter, which makes the entry list reload. Focus and
 * scroll positions are kept in route.memory: opening or removing a card first captures a target
 * key, and a pending capture is restored later, or else the first card gets initial focus.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry

@Composable
fun TvSavedShelfScreen(
    route: TvDestination.Saved,
    store: TvPlaybackProgressStore,
    open: (TvSavedEntry) -> Unit,
) {
    val revision = remember { mutableIntStateOf(0) }
    // Each store change increments the counter, which is a key of the remember below, so the
    // entries are re-read; a change of ownerKey re-reads them too.
    LaunchedEffect(store) { store.changes.collect { revision.intValue++ } }
    val scope = rememberCoroutineScope()
    val items = remember(revision.intValue, store.ownerKey) {
        savedShelfEntries(store, route.later)
    }
    val navigation = rememberTvGridNavigation(route.grid, 5, items.size, 1)
    // Null on an empty list; as the key of the effect below, it reruns focus setup whenever the
    // first card changes.
    val firstIdentity = items.firstOrNull()?.let(::shelfKey)
    val initialFocusRequester = route.memory.focusFor(firstIdentity.orEmpty())
    RegisterTvScreen(
        atTop = { route.grid.firstVisibleItemIndex == 0 && route.grid.firstVisibleItemScrollOffset == 0 },
        goTop = { tvInitialFocus(initialFocusRequester) { route.grid.scrollToItem(0) } },
    )
    LaunchedEffect(firstIdentity) {
        if (route.memory.pending) {
            route.memory.restore(route.grid)
        } else if (items.isNotEmpty()) {
            tvInitialFocus(initialFocusRequester) { route.grid.scrollToItem(0) }
        }
    }
    TvFocusGrid(
        GridCells.Fixed(5),
        Modifier.fillMaxSize(),
        route.grid,
        PaddingValues(28.dp),
        Arrangement.spacedBy(16.dp),
        Arrangement.spacedBy(16.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) { Text(if (route.later) "Позже" else "Избранное", color = TvStyle.text, fontSize = 32.sp, fontFamily = TvFonts.heading) }
        itemsIndexed(items, key = { _, entry -> shelfKey(entry) }) { index, entry ->
            val focus = route.memory.focusFor(shelfKey(entry))
            TvSavedEntryCard(
                entry, store,
                Modifier
                    .fillMaxWidth()
                    .tvGridItem(navigation, index)
                    .focusRequester(focus),
                remove = {
                    val remaining = items.filterNot { shelfKey(it) == shelfKey(entry) }
                    remaining.getOrNull(items.indexOf(entry).coerceAtMost(items.size - 2))?.let { route.memory.capture(route.grid, shelfKey(it)) }
                    store.removeSaved(entry)
                    scope.launch {
                        // Waits two frames so the grid lays out the shortened list before the
                        // captured position is restored.
                        withFrameNanos {}
                        withFrameNanos {}
                        if (route.memory.pending) route.memory.restore(route.grid)
                    }
                },
            ) { route.memory.capture(route.grid, shelfKey(entry)); open(it) }
        }
        // The heading item stays even when empty, so this message is added after it.
        if (items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            TvEmptyState(
                if (route.later) "Позже пока нет" else "Избранное пока пусто",
                if (route.later) {
                    "Откройте программу и нажмите «Посмотреть позже»"
                } else {
                    "Откройте программу и нажмите ★ Избранное"
                },
            )
        }
    }
}
