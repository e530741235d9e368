/*
 * Turns an article's media block into a one-track playback request and passes it to onPlay; it is
 * a no-argument function, so it can serve directly as a click handler. Before building anything it
 * saves the article's scroll position with the same call that ArticleSaveOnDispose uses.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ru.dorvolia.tv.data.CinemaSource
import ru.dorvolia.tv.data.CinemaTrack
import ru.dorvolia.tv.data.CinemaWork
import ru.dorvolia.tv.data.TvArticle
import ru.dorvolia.tv.data.TvArticleBlock
import ru.dorvolia.tv.data.TvPlaybackProgressStore

    class ArticleBlockPlayAction(
        private val block: TvArticleBlock,
        private val index: Int,
        private val loaded: TvArticle,
        private val onPlay: (TvPlaybackRequest) -> Unit,
        private val restoredState: MutableState<Boolean>,
        private val articleState: MutableState<TvArticle?>,
        private val store: TvPlaybackProgressStore,
        private val owner: String,
        private val list: LazyListState
    ) : () -> Unit {
        override fun invoke() {
            saveArticlePosition(restoredState, articleState, store, owner, list)
            // A block counts as audio when either its mediaKind or its type equals "audio".
            val audioOnly = block.mediaKind == "audio" || block.type == "audio"
            // The id "article:$index" keeps tracks from different blocks of one article apart.
            val track = CinemaTrack(
                "article:$index",
                loaded.card.title,
                null,
                block.mediaUrl,
                null,
                null,
                sources = listOf(CinemaSource("Оригинал", block.mediaUrl.orEmpty(), null, null))
            )
            // The audio flag decides which of the two track lists gets the track; the other list
            // stays empty.
            val work = CinemaWork(
                0L,
                loaded.card.title,
                loaded.card.subtitle,
                loaded.card.imageUrl,
                null,
                emptyList(),
                if (audioOnly) listOf(track) else emptyList(),
                if (audioOnly) emptyList() else listOf(track),
                emptyList()
            )
            onPlay(TvPlaybackRequest(work, listOf(track), 0, !audioOnly, true))
        }
    }
