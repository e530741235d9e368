/*
 * Binds a TvRouter into a callback that passes each discovery entry to openAuthor.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaDiscoveryEntry

private class OpenAuthorRef7(
    private val router: TvRouter,
) : Function1<CinemaDiscoveryEntry, Unit> {
    override fun invoke(entry: CinemaDiscoveryEntry) = openAuthor(
        router,
        entry,
    )
}
