package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaCard

/**
 * The string id matches the key HomeCardOpener passes to state.opened.
 */
private object CinemaCardIdKey : (CinemaCard) -> String {
    override fun invoke(card: CinemaCard): String = card.id.toString()
}
