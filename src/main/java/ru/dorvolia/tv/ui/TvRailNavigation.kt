package ru.dorvolia.tv.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Единый фокус‑контроллер для **вложенных** `LazyRow`‑рельсов внутри вертикальной страницы.
 *
 * Переезд фокуса между карточками и рельсами по D‑pad ведёт сам контроллер, а не Compose: на краю рельса
 * ввод гаснет. D‑pad‑влево на первом элементе открывает главное меню, вправо на последнем — ничего не делает.
 *
 * `outer`/`outerScroll` — вертикальный список либо вертикальный scroll страницы. `firstRowUp` — что делать по
 * D‑pad‑ВВЕРХ с самого первого рельса: если передан со стороны вызывающего, берём его, иначе — `navigation.goTop`.
 */
class TvRailNavigation(
    private val outer: LazyListState? = null,
    private val outerScroll: ScrollState? = null,
) {
    var rows: List<TvRailRoute> = emptyList()
    val rowOffsets = mutableMapOf<String, Int>()

    /** Закреплён ли заголовок страницы вверху. */
    var headingPinned: Boolean = false
        private set

    /** Переопределение D‑pad‑ВВЕРХ с первого рельса; `null` — `navigation.goTop`. */
    var firstRowUp: (suspend () -> Unit)? = null
    /** D‑pad‑ВНИЗ с последнего рельса — к тому, что стоит под рельсами; `null` — ничего. */
    var lastRowDown: (suspend () -> Unit)? = null

    /**
     * Each (row, key) keeps one requester across recompositions. Entries are never removed.
     */
    private val requests = mutableMapOf<Pair<String, String>, FocusRequester>()

    /** Запоминает, какой ключ рельса `rowId` недавно был в фокусе. */
    private val remembered = mutableMapOf<String, String>()
    private var moving: Job? = null

    fun requester(row: String, key: String): FocusRequester =
        requests.getOrPut(row to key, ::FocusRequester)

    fun remember(row: String, key: String) {
        remembered[row] = key
    }

    /** Прокручивает страницу к самому верху и закрепляет заголовок. */
    suspend fun showHeading() {
        headingPinned = true
        outer?.scrollToItem(0)
        outerScroll?.scrollTo(0)
    }

    /** Переводит фокус на карточку `index` рельса `row`; при `vertical` прокручивает к рельсу страницу. */
    suspend fun focus(row: TvRailRoute, index: Int, vertical: Boolean = true, showHeader: Boolean = false) {
        // The keys must not be empty, because the range 0..-1 throws. An index of -1 from a failed
        // indexOf becomes 0.
        val keyIndex = index.coerceIn(0, row.keys.lastIndex)
        if (vertical) {
            if (showHeader) {
                showHeading()
            } else {
                headingPinned = false
                // Outer item 0 comes before the rails, so rail i is item i + 1. An unknown row
                // gives -1 + 1 = 0, the top of the list.
                outer?.scrollToItem(rows.indexOfFirst { it.id == row.id } + 1)
                outerScroll?.scrollTo(rowOffsets[row.id] ?: 0)
            }
        }
        if (row.state.layoutInfo.visibleItemsInfo.none { it.index == keyIndex }) {
            // Цель вне видимой части рельса — сначала прокручиваем рельс к ней.
            row.state.scrollToItem(keyIndex)
        }
        // Ретраи: цель фокуса может прийти в композицию не в тот же кадр. При горизонтальном ходе
        // после получения фокуса карточка центрируется в рельсе.
        val focusTarget = requester(row.id, row.keys[keyIndex])
        // If the card never takes focus within six frames, the move ends without focus changing.
        repeat(6) {
            withFrameNanos {}
            try {
                if (focusTarget.requestFocus()) {
                    if (!vertical) center(row.state, keyIndex)
                    return
                }
            } catch (_: IllegalStateException) {
                // Фокус‑цель пока не прикреплена (карточки перекомпоновываются) — повторим.
            }
        }
    }

    private suspend fun center(state: LazyListState, index: Int) {
        withFrameNanos {}
        val item = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return
        val viewport = state.layoutInfo.viewportEndOffset - state.layoutInfo.viewportStartOffset
        // Example: item 200, viewport 1000 gives (200 − 1000) / 2 = −400, which puts the card's
        // start 400 px in and centres it. Items wider than the viewport get 0 and align to the
        // start.
        val offset = ((item.size - viewport) / 2).coerceAtMost(0)
        state.animateScrollToItem(index, offset)
    }

    suspend fun first() {
        rows.firstOrNull()?.let { focus(it, 0, showHeader = true) }
    }

    /** Выполняет `action` (удаление пункта) и через два кадра возвращает фокус на ту же позицию
     *  в рельсе `rowId`, не прокручивая страницу по вертикали. */
    fun remove(scope: CoroutineScope, rowId: String, key: String, action: () -> Unit) {
        // The index is taken before removal, so the same index then lands on the next card, or on
        // the new last card after clamping. A key that is not found gives 0.
        val index = rows.firstOrNull { it.id == rowId }?.keys?.indexOf(key) ?: 0
        action()
        scope.launch {
            withFrameNanos {}
            withFrameNanos {}
            rows.firstOrNull { it.id == rowId }?.let { focus(it, index, vertical = false) }
        }
    }

    suspend fun restore(key: String?, keepViewport: Boolean = false) {
        // This is pinned only when the outer list sits at its very top. Without `outer` it is
        // always false.
        if (keepViewport) headingPinned = outer != null && !outer.canScrollBackward
        // Keys look like "rowId:key", and the first rail whose prefix matches wins. A null or
        // unmatched key falls back to the first rail.
        val row = rows.firstOrNull { key != null && key.startsWith("${it.id}:") } ?: return first()
        focus(
            row = row,
            index = row.keys.indexOf(key!!.removePrefix("${row.id}:")),
            vertical = !keepViewport,
            showHeader = rows.first() == row,
        )
    }

    fun move(
        scope: CoroutineScope,
        navigation: TvScreenNavigation,
        rowId: String,
        key: String,
        direction: Key,
    ): Boolean {
        val rowIndex = rows.indexOfFirst { it.id == rowId }
        val row = rows.getOrNull(rowIndex) ?: return false
        val index = row.keys.indexOf(key)
        // This is checked before the busy guard, so the menu opens even while a move is running.
        // An unknown key (-1) also opens it.
        if (direction == Key.DirectionLeft && index <= 0) {
            navigation.enterMenu()
            return true
        }
        // Пока предыдущий ход не завершён, новые нажатия (в том числе автоповтор) поглощаются.
        if (moving?.isActive == true) return true
        moving = scope.launch {
            when (direction) {
                Key.DirectionLeft -> focus(row, index - 1, vertical = false)
                Key.DirectionRight -> if (index < row.keys.lastIndex) focus(row, index + 1, vertical = false)
                Key.DirectionUp, Key.DirectionDown -> {
                    val target = rowIndex + if (direction == Key.DirectionDown) 1 else -1
                    val next = rows.getOrNull(target)
                    if (next != null) {
                        focus(next, next.keys.indexOf(remembered[next.id]).coerceAtLeast(0), showHeader = target == 0)
                    } else if (target < 0) {
                        val goTop = firstRowUp
                        if (goTop != null) goTop() else navigation.goTop()
                    } else if (direction == Key.DirectionDown) lastRowDown?.invoke()
                }
                else -> {}
            }
        }
        return true
    }
}
