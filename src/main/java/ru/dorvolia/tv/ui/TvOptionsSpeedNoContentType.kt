/*
 * Content-type function that gives null for every item it receives.
 */
package ru.dorvolia.tv.ui

private object TvOptionsSpeedNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
