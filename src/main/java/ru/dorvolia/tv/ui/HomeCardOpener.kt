/*
 * Wraps openWork so that a card on a home shelf opens through TvHomeState.opened, which is given
 * the shelf and the constructor card's id.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaCard

internal class HomeCardOpener(
    private val shelf: HomeShelf,
    private val card: CinemaCard,
    private val openWork: (CinemaCard) -> Unit,
    private val state: TvHomeState,
) : (CinemaCard) -> Unit {
    override fun invoke(selected: CinemaCard) =
        state.opened(shelf, card.id.toString()) { openWork(selected) }
}
