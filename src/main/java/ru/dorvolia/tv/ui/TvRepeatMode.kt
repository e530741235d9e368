/*
 * Lists three repeat settings, off, all and one, with no behaviour attached.
 */
package ru.dorvolia.tv.ui

enum class TvRepeatMode { OFF, ALL, ONE }
