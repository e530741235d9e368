/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package ru.dorvolia.tv.ui

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> by { index ->
    contentType(items[index])
}
