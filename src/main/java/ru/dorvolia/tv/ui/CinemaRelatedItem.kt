package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dorvolia.tv.data.CinemaCard

class CinemaRelatedItem(
    private val items: List<CinemaCard>,
    private val state: TvWorkScreenState,
    private val onOpen: (CinemaCard) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Built once so workFocus and rememberReturn always receive the same "related:<id>" string.
        val focusId = "related:${item.id}"
        PosterCard(
            card = item,
            open = {
                state.rememberReturn(focusId)
                onOpen(it)
            },
            modifier = Modifier.width(154.dp).workFocus(state, focusId)
        )
    }
}

/** One related work in the row under the work page. */
@Composable
internal fun LazyItemScope.relatedCard(card: CinemaCard, state: TvWorkScreenState, onOpen: (CinemaCard) -> Unit) =
    CinemaRelatedItem(listOf(card), state, onOpen).invoke(this, 0)
