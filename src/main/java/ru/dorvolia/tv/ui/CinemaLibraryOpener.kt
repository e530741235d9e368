/*
 * Binds a TvRouter into a callback that passes each library source to openLibrary.
 */
package ru.dorvolia.tv.ui

internal class CinemaLibraryOpener(
    private val router: TvRouter,
) : Function1<CinemaLibrarySource, Unit> {
    override fun invoke(source: CinemaLibrarySource) = openLibrary(
        router,
        source,
    )
}
