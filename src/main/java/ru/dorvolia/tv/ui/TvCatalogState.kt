/*
 * Keeps the start catalog's data and return position across screen changes. Only categories,
 * loading and error are Compose state, so writing lastId, loaded, returnIndex or returnOffset
 * causes no recomposition.
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import ru.dorvolia.tv.data.CinemaDiscoveryEntry

// -----------------------------------------------------------------------------
// Стартовый каталог
// -----------------------------------------------------------------------------

/**
 * Состояние стартового каталога: категории, позиция сетки для возврата
 * и запросы фокуса по id карточек.
 */
class TvCatalogState {
    /** Id последней открытой карточки. */
    var lastId: Long? = null
    var loaded = false
    var returnIndex = 0
    var returnOffset = 0
    var categories by mutableStateOf<List<CinemaDiscoveryEntry>>(emptyList())
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    val grid = LazyGridState()
    private val requests = mutableMapOf<Long?, FocusRequester>()

    /**
     * Creates a requester the first time an id is asked for and returns that same one afterwards.
     * A null id also gets its own shared entry.
     */
    fun focus(id: Long?): FocusRequester = requests.getOrPut(id) { FocusRequester() }
}
