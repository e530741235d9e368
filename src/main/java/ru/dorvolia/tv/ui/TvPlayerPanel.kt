/*
 * Lists the five panel states of the TV player, from NONE to SLEEP.
 */
package ru.dorvolia.tv.ui

enum class TvPlayerPanel { NONE, QUEUE, OPTIONS, CHAPTERS, SLEEP }
