/*
 * Renders a shelf's trailing button, which hands the shelf's full list, shelf.all, to opened under
 * the fixed key "__all".
 */
package ru.dorvolia.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class AllRailItem(
    private val state: TvHomeState,
    private val shelf: HomeShelf,
    private val navigation: TvRailNavigation,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The same "__all" key goes to opened and to tvRailItem, and the test tag embeds shelf.id,
        // so each shelf gets its own tag.
        TvButton("Все  →", {
            opened(
                state,
                shelf,
                "__all",
                shelf.all,
            )
        },
            modifier = Modifier.testTag("tv-rail-all-${shelf.id}").padding(vertical = 30.dp).tvRailItem(navigation, scope, shelf.id, "__all"))
    }
}
