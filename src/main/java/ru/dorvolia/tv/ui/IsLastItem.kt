/*
 * Returns true only when index equals itemCount exactly, with no offset.
 */
package ru.dorvolia.tv.ui

internal fun isLastItem(index: Int, itemCount: Int): Boolean = index == itemCount
