/*
 * Records the key as the screen's return point first, then hands the chosen card to the open
 * callback.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaCard

internal class OpenCardAction(
    private val state: TvWorkScreenState,
    private val key: String,
    private val onOpen: (CinemaCard) -> Unit,
) : Function1<CinemaCard, Unit> by {
    state.rememberReturn(key)
    onOpen(it)
}
