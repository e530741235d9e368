/*
 * Fetches the full library work for one saved card by its id, running on the caller's dispatcher.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaCard
import ru.dorvolia.tv.data.CinemaLibraryRepository
import ru.dorvolia.tv.data.CinemaWork

internal class SavedWorkLoader(
    private val library: CinemaLibraryRepository,
    private val material: CinemaCard
) {
    suspend fun work(): CinemaWork = library.work(material.id)
}
