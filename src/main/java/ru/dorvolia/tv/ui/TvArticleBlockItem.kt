/*
 * Renders one entry of an article's block list inside a lazy list: an optional clipped remote
 * image, the block text styled as a heading or as body text, and a play chip when the block
 * carries media. The class holds the block list and the shared playback state, and the caller
 * invokes it once per lazy item index. A chip click builds an ArticleBlockPlayAction from this
 * block, its index, the loaded article and the shared states, then runs it. That happens only when
 * both an article and a play callback are present.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import ru.dorvolia.tv.data.TvArticle
import ru.dorvolia.tv.data.TvArticleBlock
import ru.dorvolia.tv.data.TvPlaybackProgressStore

/** Content of one article block: optional image, text and a play chip for attached media. */
class TvArticleBlockItem(
    private val items: List<TvArticleBlock>,
    private val restoredState: MutableState<Boolean>,
    private val articleState: MutableState<TvArticle?>,
    private val store: TvPlaybackProgressStore,
    private val listState: LazyListState,
    private val owner: String,
    private val loaded: TvArticle?,
    private val onPlay: ((TvPlaybackRequest) -> Unit)?
) {
    /**
     * Called once per lazy item; index must lie within items, since items[index] throws
     * IndexOutOfBoundsException otherwise.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val block: TvArticleBlock = items[index]
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
            val imageUrl = block.imageUrl
            if (imageUrl != null) {
                // The image area is always 280dp tall and full width, clipped to 10dp rounded
                // corners, with the poster anchored top-start.
                Box(modifier = Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(10.dp)), contentAlignment = Alignment.TopStart, content = {
                RemotePoster(url = imageUrl)
            })
            }
            if (!block.text.isBlank()) {
                // Only a type of exactly "heading" gets the heading style; every other type uses
                // the reader's chosen size and font.
                val heading: Boolean = block.type == "heading"
                // Line height follows the reading size even for headings: with a reading size of
                // 20, a 23sp heading gets a 33sp line height.
                Text(text = block.text, color = TvStyle.text, fontSize = if (heading) {
                    23
                } else {
                    TvReadingSettings.size
                }.sp, fontWeight = if (heading) {
                    FontWeight.SemiBold
                } else {
                    FontWeight.Normal
                }, fontFamily = if (heading) {
                    TvFonts.heading
                } else {
                    TvReadingSettings.font
                }, lineHeight = (TvReadingSettings.size * 1.65f).sp)
            }
            if (block.mediaUrl != null) {
                // The label reads "Слушать" (listen) when mediaKind is "audio", or when type is
                // "audio" and mediaKind is anything else. Every other case reads "Смотреть"
                // (watch). For example, mediaKind "video" with type "audio" gives listen.
                val play: String = "▶  " + if (block.mediaKind != "audio") {
                    if (block.type != "audio") "Смотреть" else "Слушать"
                } else {
                    "Слушать"
                }
                // The lambda is rebuilt only when a key changes; a click plays this block's media.
                val onClick: () -> Unit = remember(restoredState, articleState, store, listState, owner, block, index, loaded, onPlay) {
                    { if (loaded != null && onPlay != null) ArticleBlockPlayAction(block, index, loaded, onPlay, restoredState, articleState, store, owner, listState)() }
                }
                // The chip shows whenever mediaUrl is set, but its click does nothing while loaded
                // or onPlay is null.
                LibraryChip(label = play, onClick = onClick)
            }
        }
        )
    }
}
