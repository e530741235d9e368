/*
 * Shows a two-column TV grid of blog cards loaded page by page, and an article reader that brings
 * back and stores the reading position. TvBlogScreen keeps all list state in a TvBlogState. One
 * effect fetches the page at state.offset. A second effect moves state.offset to the next page
 * when one of the last two cards comes into view. A third effect restores grid position or focus
 * when the user comes back. Opening a card or the fund ad first captures the grid position in
 * state.memory and records lastOpened. TvArticleScreen loads one article, scrolls to its saved
 * position once enough items are laid out, and then saves the position after scrolling settles and
 * when it leaves composition.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvArticle
import ru.dorvolia.tv.data.TvArticlePosition
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvContentRepository
import ru.dorvolia.tv.data.TvPlaybackProgressStore

@Composable
fun TvBlogScreen(
    repository: TvContentRepository,
    store: TvPlaybackProgressStore,
    state: TvBlogState,
    open: (TvBlogCard) -> Unit,
    onFundAd: (FundCampaign) -> Unit = {},
    titleInBar: Boolean = false,
) {
    // The requester for the first card is looked up by its url. restoreKey is read once per
    // composition, so the focus effect below uses the key from the composition that launched it.
    val firstFocus = state.memory.focusFor(state.items.firstOrNull()?.url.orEmpty())
    val restoreKey = state.memory.key
    val fundPromotion = rememberTvFundPromotion(state)
    val navigation = rememberTvGridNavigation(state.grid, 2, state.items.size, 1)
    // The first lambda reports whether the grid sits at its very top. The second focuses the first
    // card, scrolling to item 0 first.
    RegisterTvScreen(
        { state.grid.firstVisibleItemIndex == 0 && state.grid.firstVisibleItemScrollOffset == 0 },
        { tvInitialFocus(firstFocus) { state.grid.scrollToItem(0) } },
    )

    // The effect restarts when the repository, the offset or the retry counter changes. Bumping
    // state.request re-runs it for the same offset, and the guard below lets that through only
    // while an error is set.
    LaunchedEffect(repository, state.offset, state.request) {
        // A page that is already loaded without error is not fetched again.
        val loadedOffset = state.loadedOffset
        if (loadedOffset != null && loadedOffset == state.offset && state.error == null) return@LaunchedEffect
        // While loading is true the paging trigger stays off and a loading row is shown under the
        // cards.
        state.loading = true
        state.error = null
        try {
            val page = withContext(Dispatchers.IO) { loadBlogPage(repository, state) }
            // A reload at offset 0 counts its cards from none, not from the list it replaces.
            val insertIndex = if (state.offset == 0) 0 else state.items.size
            // distinctBy keeps the first occurrence, so cards already shown keep their place and
            // later duplicates are dropped.
            state.items = if (state.offset == 0) page.items else (state.items + page.items).distinctBy { it.url }
            // The next offset is dropped when it does not move past the current offset or when the
            // page added no new cards. For example, offset 20 with nextOffset 20 gives null, which
            // ends paging instead of fetching the same page forever.
            state.next = page.nextOffset
                ?.takeIf { it > state.offset && state.items.size > insertIndex }
            // loadedOffset is set only on success, so a failed page fails the guard above and is
            // fetched again on retry.
            state.loadedOffset = state.offset
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (exception: Exception) {
            state.error = AppErrorMessage.from(exception)
        } finally {
            state.loading = false
        }
    }

    // snapshotFlow re-reads every state it touches and emits only when the result changes. It
    // yields true when nothing is loading, there is no error, a next page exists, the current
    // offset is loaded, and one of the last two cards is visible. Visible keys match card urls
    // because each card item is keyed by its url. Setting offset makes loadedOffset stale, so the
    // condition turns false until that page arrives, and each trigger yields one page.
    LaunchedEffect(state) {
        snapshotFlow {
            val loadedOffsetIsCurrent = state.loadedOffset != null && state.loadedOffset == state.offset
            !state.loading && state.error == null && state.next != null &&
                loadedOffsetIsCurrent &&
                state.grid.layoutInfo.visibleItemsInfo.any { info ->
                    state.items.takeLast(2).any { item -> item.url == info.key }
                }
        }.collect { shouldLoad -> if (shouldLoad) state.next?.let { state.offset = it } }
    }

    // The effect runs after a card or the ad is opened, and when the first card changes after a
    // reload. withFrameNanos waits one frame so grid items and their focus requesters are
    // attached. A pending memory restore wins, then focus on the remembered key, then the first
    // card. runCatching covers requestFocus throwing when no composed node uses that requester.
    LaunchedEffect(state.lastOpened, state.items.firstOrNull()?.url) {
        withFrameNanos {}
        if (state.memory.pending && state.memory.key != null) state.memory.restore(state.grid)
        else if (restoreKey != null) runCatching { state.memory.focusFor(restoreKey).requestFocus() }
        else if (state.items.isNotEmpty()) tvInitialFocus(firstFocus) { state.grid.scrollToItem(0) }
    }

    TvFocusGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().tvSceneBackground(),
        state = state.grid,
        contentPadding = PaddingValues(start = 36.dp, top = 12.dp, end = 36.dp, bottom = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header row spans both columns, so it is grid item 0 ahead of the cards.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(
                modifier = Modifier.fillMaxWidth().height(TvCompactPromotionHeight),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (!titleInBar) {
                    TvLibraryHeading("Наш блог")
                } else {
                    // The weighted spacer pushes the ad to the right edge when the title is shown
                    // elsewhere.
                    Spacer(Modifier.weight(1f))
                }
                // When fundPromotion returns null, no ad is shown. The "fund:" key shares the
                // memory and lastOpened keys with card urls.
                fundPromotion(0)?.let { campaign ->
                    val key = "fund:${campaign.id}"
                    // remember keeps the same lambda across recompositions until one of its inputs
                    // changes. It captures the grid position before leaving so the return can
                    // restore it.
                    val openFund = remember(state, key, onFundAd, campaign) {
                        {
                            state.memory.capture(state.grid, key)
                            state.lastOpened = key
                            onFundAd(campaign)
                        }
                    }
                    TvFundAdCard(
                        campaign = campaign,
                        onOpen = openFund,
                        modifier = Modifier
                            .widthIn(max = 388.dp)
                            .weight(1f, fill = false)
                            .focusRequester(state.memory.focusFor(key)),
                        compact = true,
                    )
                }
            }
        }
        state.items.forEachIndexed { index, card ->
            item(key = card.url) {
                // Progress is read from the store on each composition of the item and replaces
                // whatever progress the card carried.
                val itemWithProgress = card.copy(progress = store.articlePosition(card.url)?.progress)
                // The position is captured and lastOpened is set before calling open, so the focus
                // effect can restore this card on return.
                val openCard = remember(state, card, open) {
                    {
                        state.memory.capture(state.grid, card.url)
                        state.lastOpened = card.url
                        open(card)
                    }
                }
                TvBlogCardView(
                    card = itemWithProgress,
                    open = openCard,
                    modifier = Modifier.fillMaxWidth().tvGridItem(navigation, index)
                        .focusRequester(state.memory.focusFor(card.url)),
                )
            }
        }
        // The loading row shows for the first page and for each following page, under the cards
        // already shown.
        if (state.loading) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                LoadingRow("Загружаем ещё статьи…")
            }
        }
        state.error?.let { error ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column {
                    EmptyRow(error)
                    // Bumping request restarts the load effect. Because error is set, its guard
                    // lets the same offset be fetched again.
                    val retry = remember(state) { { state.request = state.request + 1 } }
                    LibraryChip("Повторить", retry)
                }
            }
        }
        // The empty message shows only when a load finished without error and returned no cards.
        if (!state.loading && state.error == null && state.items.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { EmptyRow("Статей не пришло.") }
        }
    }
}

/**
 * A poster card with an optional reading-progress strip, a fixed-height title and a one-line
 * subtitle.
 */
@Composable
fun TvBlogCardView(
    card: TvBlogCard,
    open: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // focused is keyed on the url, so a slot reused for another card starts unfocused.
    var focused by remember(card.url) { mutableStateOf(false) }
    Column(
        modifier = modifier.tvFocusTreatment(focused, TvFocusKind.POSTER)
            .onFocusChanged { focused = it.isFocused }
            .tvClickable(onClick = open),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(12.dp))
                .background(TvStyle.surface),
        ) {
            RemotePoster(card.imageUrl)
            card.progress?.let { value ->
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .background(TvStyle.background.copy(alpha = .85f)),
                ) {
                    // Values of .999 or more count as fully read. Otherwise the percent is
                    // truncated, so 0.456 shows as 45%.
                    Text(
                        text = if (value >= .999f) "Прочитано" else "Прочитано ${(value * 100).toInt()}%",
                        modifier = Modifier.padding(8.dp), color = TvStyle.text, fontSize = 11.sp,
                    )
                    // The bar width is clamped to 0–1, so out-of-range progress cannot overflow or
                    // invert the strip.
                    Box(Modifier.fillMaxWidth(value.coerceIn(0f, 1f)).height(3.dp).background(TvStyle.gold))
                }
            }
        }
        // Titles over 100 characters get 15sp. With minLines and maxLines both 4, every card
        // reserves the same title height, which keeps rows aligned.
        val titleSize = if (card.title.length > 100) 15 else 17
        Text(
            text = card.title,
            modifier = Modifier.padding(top = 10.dp),
            color = TvStyle.text,
            fontSize = titleSize.sp,
            fontFamily = TvFonts.heading,
            lineHeight = 21.sp,
            maxLines = 4,
            minLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        // A null subtitle still takes one line, so card heights stay equal.
        Text(
            text = card.subtitle.orEmpty(),
            modifier = Modifier.padding(top = 5.dp),
            color = TvStyle.muted,
            fontSize = 12.sp,
            minLines = 1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows one article as a scrolling list: toolbar, title, optional cover, then its blocks. Up and
 * Down scroll the text.
 */
@Composable
fun TvArticleScreen(
    repository: TvContentRepository,
    store: TvPlaybackProgressStore,
    initial: TvBlogCard,
    onBack: () -> Unit,
    onPlay: (TvPlaybackRequest) -> Unit,
) {
    // These states are keyed on the url, so opening another article starts fresh.
    val article = remember(initial.url) { mutableStateOf<TvArticle?>(null) }
    val error = remember(initial.url) { mutableStateOf<String?>(null) }
    val request = remember(initial.url) { mutableIntStateOf(0) }
    val restored = remember(initial.url) { mutableStateOf(false) }
    // owner is captured once per article, so every save for this article uses the same owner key.
    val owner = remember(initial.url) { store.ownerKey }
    val scroll = rememberLazyListState()
    val firstFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    RegisterTvScreen(
        { scroll.firstVisibleItemIndex == 0 && scroll.firstVisibleItemScrollOffset == 0 },
        { tvInitialFocus(firstFocus) { scroll.scrollToItem(0) } },
    )
    // Leaving the screen saves the current position, unless the restore never finished.
    DisposableEffect(initial.url) {
        onDispose { saveArticlePosition(restored, article, store, owner, scroll) }
    }
    // On success the error is cleared. On failure any already loaded article is kept and the error
    // text is only shown while no article exists.
    LaunchedEffect(repository, initial.url, request.intValue) {
        try {
            article.value = withContext(Dispatchers.IO) { loadArticle(repository, initial) }
            error.value = null
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (exception: Exception) {
            error.value = AppErrorMessage.from(exception)
        }
    }
    // The effect is keyed on the loaded article's url, so the restore runs once per article.
    // totalItems counts each block plus toolbar and title, plus the cover: 5 blocks with a cover
    // give 8. Since totalItems is at least 2, the wait ends once 2 items are laid out.
    LaunchedEffect(article.value?.card?.url) {
        val loaded = article.value ?: return@LaunchedEffect
        val hasHero = loaded.card.imageUrl != null
        val totalItems = loaded.blocks.size + 2 + (if (hasHero) 1 else 0)
        snapshotFlow { scroll.layoutInfo.totalItemsCount }
            .first { totalItems == 0 || it >= minOf(2, totalItems) }
        val saved = withContext(Dispatchers.IO) { store.articlePosition(loaded.card.url) }
        // The saved index is clamped to the last item in case the article now has fewer blocks
        // than when it was saved.
        saved?.let { scroll.scrollToItem(it.index.coerceIn(0, totalItems - 1), it.offset) }
        withFrameNanos {}
        firstFocus.requestFocus()
        // Saves stay disabled until this point, so the top position shown before the restore never
        // overwrites the stored one.
        restored.value = true
        // Reading position is stored once scrolling settles.
        snapshotFlow { scroll.firstVisibleItemIndex to scroll.firstVisibleItemScrollOffset }
            .debounce(700)
            .collect(ArticleProgressCollector(scroll, store, loaded, owner))
    }
    Column(
        modifier = Modifier.fillMaxSize().tvSceneBackground()
            .padding(horizontal = 32.dp, vertical = 24.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("НАШ БЛОГ · ↑ / ↓ ЛИСТАТЬ", color = TvStyle.goldSoft, fontSize = 10.sp, letterSpacing = 1.sp,
                fontFamily = TvFonts.menu)
        }
        val current = article.value
        if (current == null) {
            Spacer(Modifier.height(24.dp))
            Text(error.value ?: "Открываем статью…", color = TvStyle.muted, fontSize = 18.sp)
            if (error.value != null) {
                val retry = remember(request) { { request.intValue += 1 } }
                LibraryChip("Повторить", retry)
            }
        } else {
            // Only key-down of Up or Down is consumed, and only while the list can still scroll
            // that way. At either end the event passes on so focus can leave the text.
            val directionalScroll = remember(scroll, scope) {
                { event: KeyEvent ->
                    when {
                        event.type != KeyEventType.KeyDown -> false
                        event.key == Key.DirectionDown && scroll.canScrollForward -> {
                            scope.launch { scrollForward(scroll) }
                            true
                        }
                        event.key == Key.DirectionUp && scroll.canScrollBackward -> {
                            scope.launch { scrollBackward(scroll) }
                            true
                        }
                        else -> false
                    }
                }
            }
            // The box is the single focus target for the article. focusRequester sits before
            // focusable, so firstFocus reaches this box and key events reach directionalScroll.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 18.dp)
                    .focusRequester(firstFocus)
                    .semantics { contentDescription = "Текст статьи" }
                    .onKeyEvent(directionalScroll)
                    .focusable(),
            ) {
                TvFocusColumn(
                    state = scroll,
                    contentPadding = PaddingValues(bottom = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(17.dp),
                ) {
                    // The empty toolbar item keeps the list's item count equal to the totalItems
                    // counted for the restore.
                    item(key = "toolbar") {
                    }
                    item(key = "title") {
                        Column {
                            Text(current.card.title, color = TvStyle.text, fontSize = 29.sp,
                                fontFamily = TvFonts.heading, lineHeight = 36.sp)
                            current.card.subtitle?.let {
                                Text(it, modifier = Modifier.padding(top = 9.dp), color = TvStyle.muted, fontSize = 14.sp)
                            }
                        }
                    }
                    val image = current.card.imageUrl
                    if (image != null) {
                        item(key = "cover") {
                            Box(Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(10.dp))) {
                                RemotePoster(image)
                            }
                        }
                    }
                    // Each block is drawn by the article renderer; its play chip saves the position and
                    // hands the block's media to onPlay.
                    val blockContent = TvArticleBlockItem(current.blocks, restored, article, store, scroll, owner, current, onPlay)
                    itemsIndexed(current.blocks) { index, _ -> blockContent(this, index) }
                }
            }
        }
    }
}

/**
 * Progress is (index + offset ÷ height of the first visible item) ÷ item count, clamped to 0–1.
 * For example, index 3, offset 150, item height 300 and 8 items give 3.5 ÷ 8 = 0.4375. When the
 * list cannot scroll further and is not at its very top, progress is 1. A short article resting at
 * the top stays at 0. Height and count are floored at 1 to avoid division by zero.
 */
internal fun articlePosition(scroll: LazyListState): TvArticlePosition {
    val visibleHeight = scroll.layoutInfo.visibleItemsInfo.firstOrNull()?.size?.coerceAtLeast(1) ?: 1
    val itemCount = scroll.layoutInfo.totalItemsCount.coerceAtLeast(1)
    val index = scroll.firstVisibleItemIndex
    val offset = scroll.firstVisibleItemScrollOffset
    val bottomLimited = !scroll.canScrollForward && (index > 0 || offset > 0)
    val progress = if (bottomLimited) 1f else ((index + offset.toFloat() / visibleHeight) / itemCount).coerceIn(0f, 1f)
    return TvArticlePosition(index, offset, progress, System.currentTimeMillis())
}

/**
 * Nothing is saved before the restore finished or while no article is loaded. The position and
 * progress come from articlePosition for the list's current state.
 */
internal fun saveArticlePosition(
    restored: MutableState<Boolean>,
    article: MutableState<TvArticle?>,
    store: TvPlaybackProgressStore,
    owner: String,
    scroll: LazyListState,
) {
    val current = article.value
    if (restored.value && current != null) store.saveArticle(current.card, articlePosition(scroll), owner)
}
