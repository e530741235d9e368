/*
 * Binds a TvRouter into a callback forwarding a Boolean flag to openSavedAll.
 */
package ru.dorvolia.tv.ui

internal class TvSavedShelfOpener(
    private val router: TvRouter,
) : Function1<Boolean, Unit> {
    override fun invoke(open: Boolean) = openSavedAll(
        router,
        open,
    )
}
