/*
 * Wraps focusMission on the given FocusRequester as a suspending no-argument callback and passes
 * the rail navigation to it.
 */
package ru.dorvolia.tv.ui

import androidx.compose.ui.focus.FocusRequester

internal class TvHomeShelvesMissionFocus(
    private val missionFocus: FocusRequester,
    private val navigation: TvRailNavigation,
) : suspend () -> Unit {
    override suspend fun invoke() {
        missionFocus.focusMission(navigation)
    }
}
