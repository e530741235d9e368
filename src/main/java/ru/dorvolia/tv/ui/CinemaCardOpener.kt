/*
 * Adapts openWork to a one-argument callback that opens any given cinema card through the stored
 * router.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaCard

internal class CinemaCardOpener(private val router: TvRouter) : (CinemaCard) -> Unit {
    override fun invoke(card: CinemaCard) {
        openWork(router, card)
    }
}
