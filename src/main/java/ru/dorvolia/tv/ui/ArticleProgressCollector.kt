/*
 * Collects pairs of ints without reading their values: each emission reads the list's current
 * article position and stores it for the card and owner. The position is read before the switch to
 * the IO dispatcher, and only the store write runs on IO.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.TvArticle
import ru.dorvolia.tv.data.TvPlaybackProgressStore

    class ArticleProgressCollector(
        private val list: LazyListState,
        private val store: TvPlaybackProgressStore,
        private val loaded: TvArticle,
        private val owner: String
    ) : FlowCollector<Pair<Int, Int>> {
        override suspend fun emit(value: Pair<Int, Int>) {
            val position = articlePosition(list)
            withContext(Dispatchers.IO) {
                store.saveArticle(
                    loaded.card,
                    position,
                    owner
                )
            }
        }
    }
