/*
 * Draws one loaded home shelf as an item of a lazy list. It shows a heading, an optional error
 * text and a focusable horizontal row whose cells ShelfRowBuilder fills. The instance holds the
 * shelf list, the shared TvHomeState and every open callback, so each call needs only the item
 * scope and an index. state.errors and state.rows are both looked up by shelf id. The callbacks,
 * playback store and coroutine scope pass through unchanged to the row builder.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.FundCampaign
import ru.dorvolia.tv.data.TvBlogCard
import ru.dorvolia.tv.data.TvPlaybackProgressStore
import ru.dorvolia.tv.data.TvSavedEntry

internal class ShelfRailItem(
    private val items: List<HomeShelf>,
    private val state: TvHomeState,
    private val openWork: (CinemaCard) -> Unit,
    private val posterWidth: Dp,
    private val navigation: TvRailNavigation,
    private val coroutineScope: CoroutineScope,
    private val openBlog: (TvBlogCard) -> Unit,
    private val openFund: (FundCampaign) -> Unit,
    private val store: TvPlaybackProgressStore,
    private val openSaved: (TvSavedEntry) -> Unit,
    private val retry: () -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list, so items must cover every index the list asks for.
        val shelf = items[index]
        Column {
            TvShelfHeading(
                title = shelf.title,
            )
            // A shelf that failed to load says why; its row then holds only the retry button.
            state.errors[shelf.id]?.let { error ->
                Text(error, modifier = Modifier.padding(horizontal = 32.dp), color = TvStyle.muted, fontSize = 13.sp, fontFamily = TvFonts.body)
            }
            // getValue throws unless state.rows already holds a row state for this shelf id. The
            // test tag carries the id so each rail can be found on its own.
            TvFocusRow(
                modifier = Modifier.testTag("tv-rail-${shelf.id}"),
                state = state.rows.getValue(shelf.id),
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Retry is handed over only while this shelf has an error and is null otherwise.
                // The builder is then applied to the row's own scope through this.
                ShelfRowBuilder(
                    shelf = shelf,
                    state = state,
                    openWork = openWork,
                    posterWidth = posterWidth,
                    navigation = navigation,
                    scope = coroutineScope,
                    openBlog = openBlog,
                    openFund = openFund,
                    store = store,
                    openSaved = openSaved,
                    retry = retry.takeIf { state.errors[shelf.id] != null },
                )(this)
            }
        }
    }
}
