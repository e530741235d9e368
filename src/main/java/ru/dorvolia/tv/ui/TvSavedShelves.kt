/*
 * Builds the "Favorites" (Избранное) and "Later" (Позже) shelves of a TV account page from saved
 * entries in the playback progress store. TvSavedRows rebuilds both shelves whenever the store
 * reports a change or the owner changes, and it publishes each shelf's key order to page.rails. It
 * then renders every shelf as a focus row of TvSavedEntryCard items followed by an "all" button.
 * Before opening an entry or the full list, it records the row, key and scroll offset in page.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import java.time.Instant
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.TvCollections
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry

/**
 * Merges the current owner's entries from every collection key with the chosen suffix.
 * sortedByDescending is stable, so entries with equal times keep the order of the collection keys.
 */
internal fun savedShelfEntries(store: TvPlaybackProgressStore, later: Boolean): List<TvSavedEntry> {
    val suffix = if (later) "_later" else "_favorites"
    return TvCollections.keys.filter { it.endsWith(suffix) }
        .flatMap { store.collections.entries(store.ownerKey, it) }
        .sortedByDescending { entry ->
            val json = entry.json
            // Newest first. addedAt is epoch milliseconds or an ISO instant, so it is compared as a
            // time; an entry without one sorts last.
            json.opt("addedAt")?.toString()?.let {
                // A number is taken as milliseconds first. A value that is neither a number nor a
                // parseable instant falls to 0 and ties with entries that have no addedAt.
                it.toLongOrNull() ?: runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
            } ?: 0L
        }
}
/**
 * Combines the collection key and the id, so one id saved in two collections stays distinct. The
 * result is the lazy item key and the rail key, so it must be unique within a shelf.
 */
internal fun TvSavedEntry.shelfKey(): String {
    return "$key:$id"
}

@Composable
internal fun TvSavedEntryCard(
    entry: TvSavedEntry,
    store: TvPlaybackProgressStore,
    modifier: Modifier = Modifier,
    remove: (() -> Unit)? = null,
    cardWidth: Dp = 154.dp,
    open: (TvSavedEntry) -> Unit
) {
    // Builds a placeholder card only when the entry has no card of its own.
    val card = entry.card() ?: run {
        val item = entry.json
        // The hash is masked to 0..2147483647 and shifted, so a hash of -1 gives 2147483647 +
        // 2147483648 = 4294967295.
        CinemaCard(
            // Synthetic id from the shelf key, kept above Int.MAX_VALUE
            (entry.shelfKey().hashCode().toLong() and 0x7fffffffL) + 2147483648L,
            item.optString("title").ifBlank {
                // Falls back from the title to the name, then to a fixed label.
                item.optString("name").ifBlank { "Материал" }
            },
            null,
            listOf("thumbUrl", "imageUrl", "image")
                .map(item::optString)
                .firstOrNull { value -> value.startsWith("https://") },
            false,
            false,
            null
        )
    }
    // A long OK removes the card when OK is let go: removed at once, the card would hand focus to
    // a neighbour while OK is still held, and the rest of the press would open or remove that one.
    val removing = remember(entry) { booleanArrayOf(false) }
    // The last lambda arms removal, and the click opens the entry.
    PosterCard(
        card,
        { open(entry) },
        modifier.width(cardWidth).onPreviewKeyEvent { event ->
            if (!removing[0] || event.key !in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)) return@onPreviewKeyEvent false
            // The KeyDown of the held press is swallowed by returning true, so the card never
            // opens. The provided remove callback wins over direct store removal.
            if (event.type == KeyEventType.KeyUp) { removing[0] = false; (remove ?: { store.removeSaved(entry) })() }
            true
        },
        { removing[0] = true }
    )
}

@Composable
internal fun TvSavedRows(
    store: TvPlaybackProgressStore,
    page: TvAccountPageState,
    posterWidth: Dp,
    open: (TvSavedEntry) -> Unit,
    openAll: (Boolean) -> Unit
) {
    var revision by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val owner = store.ownerKey
    // Restarts collection when the store or owner changes. Each emission bumps revision to
    // invalidate the rows.
    LaunchedEffect(store, owner) {
        store.changes.collect { revision += 1 }
    }
    val rows = remember(revision, owner) {
        // Favorites come first, then Later. Each row carries its id, the later flag and the sorted
        // entries.
        listOf(false, true).map { later ->
            Triple(if (later) "saved-later" else "saved-favorites", later, savedShelfEntries(store, later))
        }
    }
    // Runs after each composition so the rail routes match what was just drawn. The keys end with
    // "__all", matching the trailing button. getOrPut shares one LazyListState between the route
    // and the row.
    SideEffect {
        page.rails.rows = rows.map { row ->
            val id = row.first
            val entries = row.third
            TvRailRoute(
                id,
                entries.map(TvSavedEntry::shelfKey) + "__all",
                page.rows.getOrPut(id) { LazyListState() }
            )
        }
    }
    rows.forEach { row ->
        val id = row.first
        val later = row.second
        val entries = row.third
        // Records the row's vertical position on every layout, for the rail code to use.
        Column(Modifier.onGloballyPositioned { coordinates ->
            page.rails.rowOffsets[id] = coordinates.positionInParent().y.toInt()
        }) {
            Text(
                if (later) "Позже" else "Избранное",
                color = TvStyle.text,
                fontFamily = TvFonts.heading,
                fontSize = 23.sp,
                modifier = Modifier.padding(top = 12.dp, bottom = 6.dp)
            )
            // The row is still emitted when empty, so the "all" button stays reachable.
            if (entries.isEmpty()) {
                Text("Пока пусто", color = TvStyle.muted, fontSize = 13.sp)
            }
            TvFocusRow(
                Modifier.testTag("tv-my-$id"),
                state = page.rows.getOrPut(id) { LazyListState() },
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                items(entries, key = TvSavedEntry::shelfKey) { entry ->
                    TvSavedEntryCard(
                        entry, store,
                        Modifier.tvRailItem(page.rails, scope, id, entry.shelfKey()),
                        {
                            // Removal goes through the rail helper, with store removal passed as
                            // its action.
                            page.rails.remove(scope, id, entry.shelfKey()) { store.removeSaved(entry) }
                        },
                        posterWidth
                    ) { selected ->
                        page.returnRow = id; page.returnKey = entry.shelfKey()
                        page.returnOffset = page.scroll.value; page.pending = true; open(selected)
                    }
                }
                item("__all") {
                    TvButton(
                        "Все  →",
                        {
                            // Same return bookkeeping as for a card, keyed to the button.
                            page.returnRow = id; page.returnKey = "__all"
                            page.returnOffset = page.scroll.value; page.pending = true
                            openAll(later)
                        },
                        Modifier.padding(vertical = 24.dp).tvRailItem(page.rails, scope, id, "__all")
                    )
                }
            }
        }
    }
}
