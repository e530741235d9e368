package ru.dorvolia.tv.ui

import ru.dorvolia.tv.data.TvSection

/**
 * Defers building the section until invoked; all arguments are fixed at construction.
 */
private class TvHomeShelvesSectionLambda(
    private val section: TvSection,
    private val callback: (Any?) -> Any?,
    private val secondCallback: (Any?) -> Any?,
    private val flag: Boolean,
    private val title: String,
    private val items: List<Any?>,
) : Function0<Any?> {
    override fun invoke(): Any? = tvHomeShelvesLambda(section, callback, secondCallback, flag, title, items)
}
