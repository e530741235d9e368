/*
 * Shows one library source (catalog, section, search, category or author browse, local) as a paged
 * poster grid, with an optional sidebar, header controls, an author row and status rows.
 * CinemaLibraryScreen keeps all paging and focus data in CinemaLibraryState. Effects keyed on
 * requestedOffset and requestVersion load pages and merge them into state.items. A snapshotFlow
 * effect advances requestedOffset when the tail row becomes visible, and another effect moves
 * focus to the first available element or back to a saved return key. The header and status rows
 * live in the same grid as the cards, so the number of rows before the first card is passed to
 * grid navigation.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.CinemaBrowseType
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaDiscoveryEntry
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvSection

/**
 * Getters rather than stored values, so each read takes TvStyle's current value.
 */
private val libraryWhite get() = TvStyle.text
private val libraryMuted get() = TvStyle.muted
private val librarySurface get() = TvStyle.raised

/**
 * Picks the layout from the source, then runs four effects that share CinemaLibraryState: page
 * loading, scroll reset per source version, prefetch of the next page, and focus placement or
 * restore.
 */
@Composable
fun CinemaLibraryScreen(
    repository: CinemaLibraryRepository,
    state: CinemaLibraryState,
    sectionTitle: String,
    onBack: (() -> Unit)? = null,
    onFundAd: (FundCampaign) -> Unit = {},
    onAuthor: (CinemaDiscoveryEntry) -> Unit = {},
    titleInBar: Boolean = false,
    onOpen: (CinemaCard) -> Unit,
) {
    val source = state.source
    val firstControl = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    // The focus key joins a prefix with the first id, so an empty list yields the key "work:null".
    val firstCard = state.focusFor("work:${state.items.firstOrNull()?.id}")
    val firstAuthor = state.focusFor("author:${state.authors.firstOrNull()?.id}")
    val returnKey = state.lastFocusedKey
    val promotion = rememberTvFundPromotion(state)
    val sidebarBrowse = (source as? CinemaLibrarySource.Browse)
        ?.takeIf { it.entry.type == CinemaBrowseType.CATEGORY }
    val authorBrowse = (source as? CinemaLibrarySource.Browse)
        ?.takeIf { it.entry.type == CinemaBrowseType.AUTHOR }
    // A category or author sidebar takes width, so the grid drops from five columns to four.
    val columns = if (sidebarBrowse != null || authorBrowse != null) 4 else 5
    // A search shorter than 2 characters neither loads nor shows any row below the header; every
    // other source can load.
    val canLoadMore = source !is CinemaLibrarySource.Search || source.query.length >= 2
    val hasAuthorCards = canLoadMore && state.authors.isNotEmpty()
    val hasAuthorError = canLoadMore && state.authorsUnavailable
    // Counts the grid rows before the first card: the header always, plus the author row and the
    // author error row when shown. With authors and no error this gives 2, so the card at items
    // index 0 is grid item 2.
    val leadingRows = (if (hasAuthorCards) 1 else 0) + 1 + (if (hasAuthorError) 1 else 0)
    val navigation = rememberTvGridNavigation(
        grid = state.gridState,
        columns = columns,
        itemCount = state.items.size,
        firstCardIndex = leadingRows,
    )
    // Reports the screen as at its top only when the grid cannot scroll back and the sidebar
    // offset is 0.
    val canRestoreScreen = remember(state) {
        { !state.gridState.canScrollBackward && state.sidebarScroll.value == 0 }
    }
    // Resets the screen: scrolls the sidebar to 0, then targets the first card, else the first
    // author, else retry, else the first control.
    val registerScreenFocus: suspend () -> Unit = remember(state, firstCard, firstAuthor) {
        {
            state.sidebarScroll.scrollTo(0)
            val target = when {
                state.items.isNotEmpty() -> firstCard
                state.authors.isNotEmpty() -> firstAuthor
                state.error != null -> retryFocus
                else -> firstControl
            }
            // The grid goes back to its first row before and after focus moves.
            tvInitialFocus(target) { state.gridState.scrollToItem(0) }
        }
    }
    RegisterTvScreen(atTop = canRestoreScreen, goTop = registerScreenFocus)

    // Reruns when the repository, source, requestedOffset or requestVersion changes; a rerun
    // cancels the load in flight.
    LaunchedEffect(repository, source, state.requestedOffset, state.requestVersion) {
        if (source is CinemaLibrarySource.Search && source.query.length < 2) return@LaunchedEffect
        // The page is already loaded, so nothing is fetched; an existing error lets the same
        // offset be fetched again on a rerun.
        if (state.loadedOffset == state.requestedOffset && state.error == null) return@LaunchedEffect
        state.loading = true
        state.error = null
        try {
            val page = withContext(Dispatchers.IO) { source.loadPage(repository, state) }
            val previousCount = state.items.size
            // Offset 0 replaces the list; later pages append and distinctBy keeps the first copy
            // of each id. For example, [a,b] plus the page [b,c] gives [a,b,c].
            val merged = if (state.requestedOffset == 0) page.items
            else (state.items + page.items).distinctBy { it.id }
            state.items = merged
            // Authors, their error flag and the category come only from the first page.
            if (state.requestedOffset == 0) {
                state.authors = page.authors
                state.authorsUnavailable = page.authorsUnavailable
                state.category = page.category
            }
            // The next offset is kept only if it moves past the requested offset and the page
            // added new cards or was empty. Requested 20 with next 20 gives null, and a page of
            // only duplicates also gives null, which stops paging.
            state.nextOffset = page.nextOffset
                ?.takeIf { it > state.requestedOffset && (state.items.size > previousCount || page.items.isEmpty()) }
            state.title = page.title
            state.description = page.description
            state.loadedOffset = state.requestedOffset
            // An empty page that still advertises a next offset: follow it right away.
            if (page.items.isEmpty() && state.nextOffset != null) state.requestedOffset = state.nextOffset!!
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a rerun caused by a key change is not shown as an
            // error.
            throw error
        } catch (error: Exception) {
            // Any other failure becomes the displayed message, and the cards already loaded stay.
            state.error = AppErrorMessage.from(error)
        } finally {
            // Clears loading on success, on failure and on cancellation.
            state.loading = false
        }
    }
    // scrolledVersion is kept in state, so the grid scrolls to the top once per sourceVersion,
    // even if this effect starts again.
    LaunchedEffect(state.sourceVersion) {
        if (state.scrolledVersion != state.sourceVersion) {
            state.gridState.scrollToItem(0)
            state.scrolledVersion = state.sourceVersion
        }
    }
    LaunchedEffect(state, source) {
        // Re-evaluates whenever a state read here changes, including the visible items as the grid
        // scrolls; the last `columns` item ids form the tail row.
        snapshotFlow {
            val visibleKeys = state.gridState.layoutInfo.visibleItemsInfo.map { it.key }
            val tailKeys = state.items.takeLast(columns).map { it.id }
            // Settled means there is a next offset and no request is still waiting to load.
            val pageSettled = state.nextOffset != null && state.loadedOffset == state.requestedOffset
            shouldPrefetchNextPage(visibleKeys, tailKeys, pageSettled, state.loading, state.error != null)
        }
            .collect { shouldPrefetch ->
                if (shouldPrefetch && state.error == null) {
                    // Writing requestedOffset restarts the loading effect; a null next offset
                    // skips the step.
                    state.requestedOffset = state.nextOffset ?: return@collect
                }
            }
    }
    // Reruns when the source, the last opened card, the first card or author id, or the "error
    // with nothing shown" flag changes.
    LaunchedEffect(
        source,
        state.lastOpenedId,
        state.items.firstOrNull()?.id,
        state.authors.firstOrNull()?.id,
        state.error != null && state.items.isEmpty() && state.authors.isEmpty(),
    ) {
        // Wait one frame so the grid has laid out its items before focus moves.
        withFrameNanos { }
        when {
            // With no saved key, focus goes to the first card, author or retry that exists.
            // Failing those, it goes to the first control, but only when nothing is loading and
            // the source is not a search long enough to load.
            returnKey == null -> when {
                state.items.isNotEmpty() -> tvInitialFocus(firstCard) { state.items.isNotEmpty() }
                state.authors.isNotEmpty() -> tvInitialFocus(firstAuthor) { state.authors.isNotEmpty() }
                state.error != null -> tvInitialFocus(retryFocus) { state.error != null }
                !state.loading && (source !is CinemaLibrarySource.Search || source.query.length < 2) ->
                    runCatching { firstControl.requestFocus() }
            }
            // The key was saved, but no scroll restore is pending, so the matching requester is
            // focused directly; runCatching absorbs the failure when that requester is not
            // attached.
            !state.returnPending -> runCatching { state.focusFor(returnKey).requestFocus() }
            else -> {
                // The sidebar offset is applied before and after the grid restore so it keeps its saved position.
                state.sidebarScroll.scrollTo(state.returnSidebarOffset)
                // Restores the saved grid index and scroll offset, then hands over the requester
                // for the saved key.
                restoreTvGridFocus(
                    state.gridState,
                    state.returnIndex,
                    state.returnOffset,
                    state.focusFor(returnKey),
                )
                state.sidebarScroll.scrollTo(state.returnSidebarOffset)
                // Cleared so that later reruns take the direct-focus branch.
                state.returnPending = false
            }
        }
    }

    // The sidebar, when present, comes first; the grid takes the remaining width through
    // weight(1f).
    Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
        when {
            sidebarBrowse != null -> TvCategoryFilters(state, sidebarBrowse, onAuthor)
            authorBrowse != null -> TvLibraryDescriptionSidebar(state, authorBrowse.entry)
            else -> Unit
        }
        TvFocusGrid(
            state = state.gridState,
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .testTag("tv-library-grid"),
            contentPadding = PaddingValues(36.dp, 12.dp, 36.dp, 42.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The full-width header is the one row always counted in leadingRows.
            item(key = "library-header", span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (!titleInBar) {
                        // A browse source prefers the title loaded with the page over the entry
                        // title.
                        val title = when (val current = source) {
                            is CinemaLibrarySource.Browse -> state.title ?: current.entry.title
                            is CinemaLibrarySource.Local -> current.title
                            is CinemaLibrarySource.Section -> current.section.title
                            is CinemaLibrarySource.Catalog -> sectionTitle
                            is CinemaLibrarySource.Search -> "Поиск"
                        }
                        TvLibraryHeading(title)
                    }
                    when (source) {
                        is CinemaLibrarySource.Catalog -> {
                            // The campaign may be null, and then the key becomes "fund:null" and
                            // no card is drawn.
                            val ad = promotion(0)
                            val adKey = "fund:${ad?.id}"
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The first sort chip carries firstControl, the fallback focus
                                // target.
                                LibrarySortChips(
                                    listOf("new" to "Новое", "popular" to "Популярное", "recommended" to "Рекомендуем"),
                                    source.sort,
                                    firstControl,
                                ) { state.change(source.copy(sort = it)) }
                                Spacer(Modifier.weight(1f))
                                // Fixed-size slot keeps the chips in place whether or not a campaign is shown.
                                Box(
                                    Modifier.width(292.dp).height(TvCompactPromotionHeight),
                                    contentAlignment = Alignment.CenterEnd,
                                ) {
                                    ad?.let {
                                        // Saves the campaign key as the return target before
                                        // leaving the screen.
                                        TvFundAdCard(it, { state.rememberReturn(adKey); onFundAd(it) },
                                            Modifier.fillMaxWidth().focusRequester(state.focusFor(adKey)), compact = true)
                                    }
                                }
                            }
                        }
                        is CinemaLibrarySource.Search -> LibrarySearchBar(state, firstControl)
                        is CinemaLibrarySource.Section -> {
                            val current = source
                            // START has no options, so no chip row is drawn and firstControl stays
                            // unattached.
                            val options = when (current.section) {
                                TvSection.POPULAR -> listOf("month" to "За месяц", "week" to "За неделю", "all" to "За всё время")
                                TvSection.START -> emptyList()
                                else -> listOf("date" to "Новое", "popular" to "Популярное")
                            }
                            if (options.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // For POPULAR a stored "date" sort is shown as "month", since
                                // "date" is not among its options.
                                LibrarySortChips(options, if (current.section == TvSection.POPULAR && current.sort == "date") "month" else current.sort, firstControl) {
                                    state.change(current.copy(sort = it))
                                }
                            }
                        }
                        else -> Unit
                    }
                }
            }
            if (canLoadMore) {
                if (hasAuthorCards) item(key = "search-authors", span = { GridItemSpan(maxLineSpan) }) {
                    TvSearchAuthors(state.authors, state, onAuthor)
                }
                if (hasAuthorError) item(key = "search-authors-error", span = { GridItemSpan(maxLineSpan) }) {
                    LibraryStatus("Не удалось загрузить авторов", loading = false)
                }
                // An authors-only search shows the author row and no work cards.
                if (!(source is CinemaLibrarySource.Search && source.kind == "authors")) {
                    // index is the position in items; the navigation adds firstCardIndex to reach
                    // the grid position.
                    state.items.forEachIndexed { index, card ->
                        item(key = card.id) {
                            val key = "work:${card.id}"
                            // Opening stores lastOpenedId and the return key before onOpen runs,
                            // so focus can come back to this card.
                            PosterCard(
                                card,
                                open = {
                                    state.lastOpenedId = card.id
                                    state.rememberReturn(key)
                                    onOpen(card)
                                },
                                modifier = Modifier
                                    .tvGridItem(navigation, index)
                                    .focusRequester(state.focusFor(key))
                                    .onFocusChanged { if (it.isFocused) state.lastFocusedKey = key }
                                    .fillMaxWidth(),
                            )
                        }
                    }
                }
                // The initial loading row appears only while nothing has loaded yet.
                if (state.items.isEmpty() && state.loading) item(span = { GridItemSpan(maxLineSpan) }) {
                    LibraryStatus("Загружаем каталог…", loading = true)
                }
                // "Nothing found" needs no cards, no authors, no load in flight and no error.
                if (state.items.isEmpty() && state.authors.isEmpty() && !state.loading && state.error == null) item(span = { GridItemSpan(maxLineSpan) }) {
                    LibraryStatus("Ничего не найдено", loading = false)
                }
                state.error?.let { error ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // The retry chip carries retryFocus, so both focus effects can target it.
                        LibraryStatus(error, "Повторить", Modifier.focusRequester(retryFocus), loading = false) { state.retry() }
                    }
                }
                // The "loading more" row appears below existing cards during later pages.
                if (state.loading && state.items.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                    LibraryStatus("Загружаем ещё…", loading = true)
                }
            }
        }
    }
}

/**
 * Draws one chip per (key, label) pair, marks the chip whose key equals selected, and attaches
 * firstControl to index 0 only.
 */
@Composable
private fun LibrarySortChips(
    options: List<Pair<String, String>>,
    selected: String,
    firstControl: FocusRequester,
    onSelect: (String) -> Unit,
) {
    options.forEachIndexed { index, (key, label) ->
        LibraryChip(
            label,
            { onSelect(key) },
            Modifier.then(if (index == 0) Modifier.focusRequester(firstControl) else Modifier),
            selected = selected == key,
        )
    }
}

/**
 * Edits searchDraft and switches the source to a new Search once the trimmed text has at least 2
 * characters; the kind chips change the search kind.
 */
@Composable
private fun LibrarySearchBar(state: CinemaLibraryState, firstControl: FocusRequester) {
    var focused by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(
            state.searchDraft,
            onValueChange = { value ->
                if (value.length <= 160) {
                    // Input longer than 160 characters is dropped, and the field keeps its
                    // previous text.
                    state.searchDraft = value
                    val query = value.trim()
                    // Shorter queries update only the draft, so the results stay until the query
                    // reaches 2 characters; the current kind is kept, defaulting to "all".
                    if (query.length >= 2) {
                        val kind = (state.source as? CinemaLibrarySource.Search)?.kind ?: "all"
                        val next = CinemaLibrarySource.Search(query, kind)
                        // change is called only when the new source is not equal to the current
                        // one.
                        if (state.source != next) state.change(next)
                    }
                }
            },
            modifier = Modifier
                .weight(1f, fill = false)
                .widthIn(max = 360.dp)
                .tvFocusTreatment(focused, TvFocusKind.FIELD)
                .clip(RoundedCornerShape(12.dp))
                .background(librarySurface)
                .onFocusChanged { focused = it.isFocused }
                .focusRequester(firstControl)
                .padding(16.dp, 12.dp),
            textStyle = TextStyle(
                color = libraryWhite,
                fontSize = 19.sp,
                fontFamily = TvFonts.body,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            singleLine = true,
            decorationBox = { inner ->
                Box {
                    // The placeholder shows while the draft is blank, including whitespace only.
                    if (state.searchDraft.isBlank()) Text("Найти произведение…", color = libraryMuted, fontSize = 18.sp)
                    inner()
                }
            },
        )
        // The chip for the current search kind is highlighted, with "all" as the default for any
        // other source.
        val activeKind = (state.source as? CinemaLibrarySource.Search)?.kind ?: "all"
        listOf("all" to "Все", "video" to "Видео", "audio" to "Аудио", "authors" to "Авторы").forEach { (kind, label) ->
            LibraryChip(label, {
                val query = state.searchDraft.trim()
                // A kind chip switches the kind even for a query under 2 characters; loading then
                // stays skipped and the rows stay hidden.
                state.change(CinemaLibrarySource.Search(query, kind))
            }, selected = activeKind == kind)
        }
    }
}

/**
 * Shows a loading placeholder or muted text. An action chip appears only when both the label and
 * the callback are given, and the modifier goes on that chip, not on the column.
 */
@Composable
private fun LibraryStatus(
    text: String,
    action: String? = null,
    modifier: Modifier = Modifier,
    loading: Boolean = true,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.padding(0.dp, 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (loading) TvLoadingPlaceholder(text, fontSize = 17.sp)
        else {
            Text(text, color = libraryMuted, fontSize = 17.sp)
        }
        if (action != null && onAction != null) {
            Spacer(Modifier.height(11.dp))
            LibraryChip(action, onAction, modifier)
        }
    }
}

/**
 * Delegates to TvButton unchanged; the screen's chips and the retry action all go through it.
 */
@Composable
fun LibraryChip(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    compact: Boolean = false,
) {
    TvButton(label, onClick, modifier, selected = selected, compact = compact)
}
