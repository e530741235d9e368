/*
 * Saves the article's scroll position when the enclosing DisposableEffect is disposed, that is,
 * when it leaves composition or its keys change. Together with ArticleBlockPlayAction, this stores
 * the position both when playback starts and when the screen goes away.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import ru.dorvolia.tv.data.TvArticle
import ru.dorvolia.tv.data.TvPlaybackProgressStore

    class ArticleSaveOnDispose(
        private val restoredState: MutableState<Boolean>,
        private val articleState: MutableState<TvArticle?>,
        private val store: TvPlaybackProgressStore,
        private val owner: String,
        private val list: LazyListState
    ) : DisposableEffectResult {
        override fun dispose() {
            saveArticlePosition(restoredState, articleState, store, owner, list)
        }
    }
