/*
 * Holds a TvRouter and four Compose state holders so that popScreen can run as a no-argument
 * callback.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import ru.dorvolia.tv.data.TvSection

private class PopScreenRef9(
    private val router: TvRouter,
    private val topActionReturn: MutableState<TvSection?>,
    private val topBackDone: MutableState<Boolean>,
    private val menuExpanded: MutableState<Boolean>,
    private val restoreMenuFocus: MutableState<TvSection?>,
) : Function0<Unit> {
    /**
     * The same state objects are handed over on every call, so whatever popScreen writes into them
     * is seen by everything reading that state.
     */
    override fun invoke() = popScreen(
        router,
        topActionReturn,
        topBackDone,
        menuExpanded,
        restoreMenuFocus,
    )
}
