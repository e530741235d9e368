/*
 * Function object passing each discovery entry and the held router to openAuthor.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaDiscoveryEntry

internal class CinemaDiscoveryOpener(private val router: TvRouter) : (CinemaDiscoveryEntry) -> Unit {
    override fun invoke(entry: CinemaDiscoveryEntry) {
        openAuthor(router, entry)
    }
}
