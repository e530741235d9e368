/*
 * Draws one chapter row of a lazy list as a focusable, clickable card with the chapter's start
 * time and title. Only the row at initialIndex attaches the shared FocusRequester, so requesting
 * focus on it lands on that row. Each row keeps its own focus flag, which ChapterFocusListener
 * updates and which is passed to tvFocusTreatment. A click goes through ChapterSelectAction, which
 * hands the chapter's startMs to select.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.TvMediaChapter

private class ChapterItemContent(
    private val items: List<TvMediaChapter>,
    private val initialIndex: Int,
    private val focus: FocusRequester,
    private val select: (Long) -> Unit,
    private val active: TvMediaChapter,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The row index is expected to be in range for items, since a bad index throws here.
        val chapter = items[index]
        // Uses equals against active to decide whether the title is drawn in gold.
        val isActive = chapter == active
        // Keyed by startMs, so the flag starts again at false when this slot shows a chapter with
        // a different start time.
        val hasFocus = remember(chapter.startMs) { mutableStateOf(false) }
        // The focus listener and click action are remembered and reused while their keys stay
        // equal, so recomposition does not build new callback objects.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (index == initialIndex) Modifier.focusRequester(focus) else Modifier)
                .tvFocusTreatment(hasFocus.value, TvFocusKind.BUTTON)
                .background(TvStyle.surface, RoundedCornerShape(9.dp))
                .onFocusChanged(remember(hasFocus) { ChapterFocusListener(hasFocus) })
                .tvClickable(onClick = remember(select, chapter) { ChapterSelectAction(select, chapter) })
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = tvTimeLabel(chapter.startMs),
                color = TvStyle.goldSoft,
                fontSize = 11.sp,
            )
            // An active chapter's title is gold, and any title longer than three lines is cut off
            // with an ellipsis.
            Text(
                text = chapter.title,
                color = if (isActive) TvStyle.gold else TvStyle.text,
                fontSize = 14.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
