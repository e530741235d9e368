/*
 * Shows the catalog's categories as a three-column grid of text cards and opens the chosen one
 * through the `open` callback. A keyed effect loads the categories off the main thread into the
 * shared `TvCatalogState`, which also holds the loading flag, the error message, the grid scroll
 * state and per-item focus handles. Clicking a card first records its id and the grid's scroll
 * position in that state, so the second effect can restore focus and scroll when the list is shown
 * again; with no recorded id it focuses the first card instead.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.AppErrorMessage
import ru.dorvolia.tv.data.CinemaDiscoveryEntry
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.TvSection

@Composable
fun TvCatalogScreen(
    repository: CinemaLibraryRepository,
    state: TvCatalogState = remember { TvCatalogState() },
    titleInBar: Boolean = false,
    open: (CinemaDiscoveryEntry) -> Unit,
) {
    // Taken from the first category's id, so it changes once the categories have loaded; while the
    // list is empty the key is null.
    val firstFocus = state.focus(state.categories.firstOrNull()?.id)
    val columns = 3
    // Navigation counts only the category cards; `firstCardIndex` shifts them past the leading
    // full-width rows, e.g. heading shown and an error present gives 2, so category 0 is grid item
    // 2.
    val navigation = rememberTvGridNavigation(
        grid = state.grid,
        columns = columns,
        itemCount = state.categories.size,
        // The heading and the error row stand before the first category in the grid.
        firstCardIndex = (if (!titleInBar) 1 else 0) + (if (state.error != null) 1 else 0),
    )

    // Passes a check that is true only when the grid is scrolled fully to the top (item 0, offset
    // 0), and an action that scrolls to item 0 and focuses the first card.
    RegisterTvScreen(
        {
            state.grid.firstVisibleItemIndex == 0 && state.grid.firstVisibleItemScrollOffset == 0
        },
        { tvInitialFocus(firstFocus) { state.grid.scrollToItem(0) } },
    )

    LaunchedEffect(repository) {
        // The state can outlive this composition, so a list that already loaded is not fetched
        // again; after a failure `loaded` stays false and the next run retries.
        if (state.loaded) return@LaunchedEffect
        state.loading = true
        try {
            state.categories = withContext(Dispatchers.IO) { repository.categories() }
            state.error = null
            state.loaded = true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (loadError: Exception) {
            state.error = AppErrorMessage.from(loadError)
        } finally {
            state.loading = false
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .tvSceneBackground(),
        contentAlignment = Alignment.TopStart,
    ) {
        TvFocusGrid(
            columns = GridCells.Fixed(columns),
            state = state.grid,
            contentPadding = PaddingValues(start = 36.dp, top = 12.dp, end = 36.dp, bottom = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (!titleInBar) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    TvLibraryHeading(TvSection.CATALOG.title)
                }
            }
            // The placeholder shows only on a first load; if categories are already present, the
            // grid keeps showing them.
            if (state.loading && state.categories.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    TvLoadingPlaceholder("Загружаем каталог…")
                }
            }
            state.error?.let { message ->
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        Modifier.padding(vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(message, color = TvStyle.muted, fontSize = 17.sp)
                        Text(
                            "Повторите позже",
                            Modifier.padding(top = 8.dp),
                            color = TvStyle.goldSoft,
                            fontSize = 13.sp,
                            fontFamily = TvFonts.menu,
                        )
                    }
                }
            }
            // Keys built from category ids keep each card's remembered focus state and focus
            // handle tied to its category when the list changes.
            itemsIndexed(
                state.categories,
                key = { _, item -> "category-${item.id}" },
            ) { index, item ->
                CatalogCategoryLink(
                    item,
                    modifier = Modifier
                        .tvGridItem(navigation, index)
                        .focusRequester(state.focus(item.id)),
                    open = remember(state, open) {
                        { entry: CinemaDiscoveryEntry ->
                            state.lastId = entry.id
                            // Scroll index and offset are saved before navigating so the grid can
                            // return to the same place.
                            state.returnIndex = state.grid.firstVisibleItemIndex
                            state.returnOffset = state.grid.firstVisibleItemScrollOffset
                            open(entry)
                        }
                    },
                )
            }
        }
    }
    // Keyed on the list, so it runs on first composition and again when a loaded list replaces it;
    // an empty list does nothing.
    LaunchedEffect(state.categories) {
        if (state.categories.isNotEmpty()) {
            // A recorded id means the user opened a category earlier, so focus goes back to that
            // card at the saved scroll position rather than to the top.
            if (state.lastId != null) {
                restoreTvGridFocus(
                    state.grid,
                    state.returnIndex,
                    state.returnOffset,
                    state.focus(state.lastId),
                )
            } else {
                tvInitialFocus(firstFocus) { state.grid.scrollToItem(0) }
            }
        }
    }
}

@Composable
private fun CatalogCategoryLink(
    entry: CinemaDiscoveryEntry,
    modifier: Modifier,
    open: (CinemaDiscoveryEntry) -> Unit,
) {
    // Keyed on the entry id so a reused slot does not carry another category's focus highlight.
    var focused by remember(entry.id) { mutableStateOf(false) }
    val onFocusChanged = { state: FocusState -> focused = state.isFocused }
    // Remembered so the click handler passed to `tvClickable` stays the same object between
    // recompositions while `open` and the entry are unchanged.
    val onClick = remember(open, entry) { { open(entry) } }
    Row(
        modifier
            .fillMaxWidth()
            .onFocusChanged(onFocusChanged)
            .tvFocusTreatment(focused, TvFocusKind.TEXT)
            .background(TvStyle.surface.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
            .tvClickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Strips leading full-width and ordinary spaces so titles line up at the card's left edge.
        val title = entry.title.trimStart('　', ' ')
        val textColor = if (focused) TvStyle.goldSoft else TvStyle.text
        // `minLines` and `maxLines` both set to 2 give every card the same height, so rows in the
        // grid stay even whether a title is short or long.
        Text(
            title,
            color = textColor,
            fontSize = 18.sp,
            fontFamily = TvFonts.body,
            textDecoration = TextDecoration.None,
            textAlign = TextAlign.Start,
            maxLines = 2,
            minLines = 2,
            modifier = Modifier.weight(1f),
        )
    }
}
