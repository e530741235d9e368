/*
 * Remembers the category as the return point, then opens it; for a category with id 7 the
 * remembered key is "category:7".
 */
package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.CinemaDiscoveryEntry

internal class OpenCategoryAction(
    private val state: TvWorkScreenState,
    private val category: CinemaDiscoveryEntry,
    private val onCategory: (CinemaDiscoveryEntry) -> Unit,
) : Function0<Unit> by {
    state.rememberReturn("category:" + category.id)
    onCategory(category)
}
