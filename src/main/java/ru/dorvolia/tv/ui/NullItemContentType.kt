/*
 * Gives every item the same null content type, whatever the item is.
 */
package ru.dorvolia.tv.ui

object NullItemContentType : Function1<Any?, Nothing?> by { null }
