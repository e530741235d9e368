/*
 * Binds a TvRouter into a callback that passes each CinemaCard to openWork.
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaCard

private class OpenWorkRef6(
    private val router: TvRouter,
) : Function1<CinemaCard, Unit> {
    override fun invoke(work: CinemaCard) = openWork(
        router,
        work,
    )
}
