package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry
import ru.dorvolia.tv.data.TvSection

/**
 * The home page: the mission statement, then one rail per shelf, then the titles of the shelves
 * still loading. Rail i is list item i + 1, the order TvRailNavigation scrolls by.
 */
@Composable
internal fun TvHomeShelves(
    state: TvHomeState,
    sections: List<TvSection>,
    railNavigation: TvRailNavigation,
    openWork: (CinemaCard) -> Unit,
    openBlog: (TvBlogCard) -> Unit,
    openFund: (FundCampaign) -> Unit,
    openSection: (TvSection) -> Unit,
    openLibrary: (CinemaLibrarySource) -> Unit,
    store: TvPlaybackProgressStore,
    openSaved: (TvSavedEntry) -> Unit,
    openSavedAll: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val missionFocus = remember { FocusRequester() }
    val keyHandler = remember(railNavigation, scope) { TvHomeShelvesKeyHandler(railNavigation, scope) }
    // A retry runs every load again; shelves already shown keep their cards until new ones arrive.
    val retry = remember(state) { { state.loaded = false; state.request += 1 } }
    val loading = mutableListOf<String>()
    val shelves = homeShelves(state, sections, loading, openSection, openLibrary, openSavedAll)
    // Rows get their scroll state before the rails read it.
    shelves.forEach { shelf -> state.rows.getOrPut(shelf.id) { LazyListState() } }
    SideEffect {
        railNavigation.rows = shelves.map { TvRailRoute(it.id, it.keys, state.rows.getValue(it.id)) }
        railNavigation.firstRowUp = TvHomeShelvesMissionFocus(missionFocus, railNavigation)
    }
    RegisterTvScreen(
        atTop = { state.list.firstVisibleItemIndex == 0 && state.list.firstVisibleItemScrollOffset == 0 },
        goTop = { missionFocus.focusMission(railNavigation) },
    )
    // Coming back from an opened item puts the list where it was and focuses that item again;
    // otherwise focus starts on the mission statement.
    LaunchedEffect(state) {
        if (state.returnPending) {
            state.returnPending = false
            state.list.scrollToItem(state.returnIndex, state.returnOffset)
            railNavigation.restore(state.lastOpened, keepViewport = true)
        } else {
            missionFocus.focusMission(railNavigation)
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Room for the shelf heading and the row padding above each poster.
        val posterWidth = tvRailPosterWidth(maxHeight, 72.dp)
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("tv-home"),
            state = state.list,
            contentPadding = PaddingValues(top = 12.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item(key = "mission") {
                TvMissionStatement(
                    state.home?.stats,
                    Modifier.focusRequester(missionFocus).onPreviewKeyEvent(keyHandler),
                    openFund = { openSection(TvSection.FUND) },
                )
            }
            items(
                count = shelves.size,
                key = { shelves[it].id },
                contentType = ShelfItemContentType({ "shelf" }, shelves),
            ) { index ->
                ShelfRailItem(shelves, state, openWork, posterWidth, railNavigation, scope, openBlog, openFund, store, openSaved, retry)(this, index)
            }
            items(
                count = loading.size,
                key = TitleItemKey({ "loading:$it" }, loading),
                contentType = TitleItemContentType({ "title" }, loading),
            ) { index ->
                ShelfTitleItem(loading, posterWidth)(this, index)
            }
        }
    }
}

/**
 * The shelves in page order. A shelf that failed shows with no items, so its retry can be reached
 * from the rails; a shelf still loading adds only its title to [loading].
 */
private fun homeShelves(
    state: TvHomeState,
    sections: List<TvSection>,
    loading: MutableList<String>,
    openSection: (TvSection) -> Unit,
    openLibrary: (CinemaLibrarySource) -> Unit,
    openSavedAll: (Boolean) -> Unit,
): List<HomeShelf> = buildList {
    fun works(id: String, title: String, cards: List<CinemaCard>) {
        if (cards.isNotEmpty()) add(HomeShelf(id, title, works = cards) { openLibrary(CinemaLibrarySource.Local(title, cards)) })
    }
    works("continue-video", "Продолжить просмотр", state.continueVideo)
    works("continue-audio", "Продолжить слушать", state.continueAudio)
    if (state.continueBlog.isNotEmpty()) {
        add(HomeShelf("continue-blog", "Продолжить чтение", articles = state.continueBlog) { openSection(TvSection.BLOG) })
    }
    val (later, favorites) = state.saved.partition { it.key.endsWith("_later") }
    if (favorites.isNotEmpty()) add(HomeShelf("saved-favorites", "Избранное", saved = favorites) { openSavedAll(false) })
    if (later.isNotEmpty()) add(HomeShelf("saved-later", "Позже", saved = later) { openSavedAll(true) })
    state.home?.rails?.forEach { rail -> works("rail-${rail.id}", rail.title, rail.items) }
    if (state.errors["home"] != null && state.home == null) add(HomeShelf("home", "Подборки") {})
    sections.forEach { section ->
        val cards = state.sections[section]
        when {
            !cards.isNullOrEmpty() -> add(HomeShelf(section.slug, section.title, works = cards) { openSection(section) })
            state.errors[section.slug] != null -> add(HomeShelf(section.slug, section.title) { openSection(section) })
            cards == null && !state.loaded -> loading += section.title
        }
    }
    fun other(id: String, section: TvSection, empty: Boolean, shelf: () -> HomeShelf) {
        when {
            !empty -> add(shelf())
            state.errors[id] != null -> add(HomeShelf(id, section.title) { openSection(section) })
            !state.loaded -> loading += section.title
        }
    }
    other("blog", TvSection.BLOG, state.blog.isEmpty()) {
        HomeShelf("blog", TvSection.BLOG.title, articles = state.blog) { openSection(TvSection.BLOG) }
    }
    other("fund", TvSection.FUND, state.fund.isEmpty()) {
        HomeShelf("fund", "Помочь фонду", campaigns = state.fund) { openSection(TvSection.FUND) }
    }
}

/** Scrolls the page to its top and focuses the mission statement. */
internal suspend fun FocusRequester.focusMission(navigation: TvRailNavigation) {
    tvInitialFocus(this) { navigation.showHeading() }
}
