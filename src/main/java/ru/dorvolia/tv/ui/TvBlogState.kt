package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.dorvolia.tv.data.TvBlogCard

/**
 * Состояние страницы блога: загруженные карточки, постраничная навигация
 * и память позиции сетки для возврата.
 */
class TvBlogState {
    /** Уже загруженные карточки. */
    var items by mutableStateOf<List<TvBlogCard>>(emptyList())
    /**
     * Snapshot state like the fields around it, so Compose readers recompose when it changes.
     */
    var next by mutableStateOf<Int?>(null)
    var offset by mutableIntStateOf(0)
    var loadedOffset by mutableStateOf<Int?>(null)
    var request by mutableIntStateOf(0)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /** Последняя открытая карточка. */
    var lastOpened by mutableStateOf<String?>(null)
    /**
     * Held by this object rather than remembered in a composable, so the scroll position lasts as
     * long as this state object.
     */
    val grid = LazyGridState()
    val memory = TvGridReturnMemory()
}
