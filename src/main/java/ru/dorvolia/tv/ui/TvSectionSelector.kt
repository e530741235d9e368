/*
 * Function object that binds the home state, the router and four mutable menu and back-navigation
 * holders, then passes each chosen section along with them to select.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.MutableState
import ru.dorvolia.tv.data.TvSection

internal class TvSectionSelector(
    private val home: TvHomeState,
    private val router: TvRouter,
    private val menuExpanded: MutableState<Boolean>,
    private val restoreMenuFocus: MutableState<TvSection?>,
    private val backAtMenu: MutableState<Boolean>,
    private val topBackDone: MutableState<Boolean>,
) : (TvSection) -> Unit {
    override fun invoke(section: TvSection) {
        select(home, router, menuExpanded, restoreMenuFocus, backAtMenu, topBackDone, section)
    }
}
