/*
 * Returns true only when more pages exist, nothing is loading or failed, and a visible Long key
 * matches a tail id.
 */
package ru.dorvolia.tv.ui

internal fun shouldPrefetchNextPage(
    visibleItemKeys: List<Any?>,
    tailItemIds: List<Long>,
    hasNextPage: Boolean,
    loading: Boolean,
    hasError: Boolean
): Boolean {
    if (tailItemIds.isEmpty() || !hasNextPage || loading || hasError) return false
    return visibleItemKeys.any { key -> key is Long && key in tailItemIds }
}
