/*
 * Keeps a back stack of destinations in Compose state, starting at the home root. select replaces
 * the whole stack, push appends an entry, and pop removes the top unless only one entry remains.
 */
package ru.dorvolia.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.dorvolia.tv.data.TvSection

class TvRouter {
    var stack by mutableStateOf(listOf<TvDestination>(TvDestination.Root(TvSection.HOME)))
        private set
    val current: TvDestination get() = stack.last()
    val section: TvSection
        get() = stack.asReversed().firstNotNullOf {
            when (it) {
                is TvDestination.Root -> it.section
                is TvDestination.Section -> it.section
                is TvDestination.Shortcut -> it.section
                else -> null
            }
        }
    val canPop: Boolean get() = stack.size > 1

    fun select(section: TvSection) {
        stack = listOf(TvDestination.Root(section))
    }

    fun push(destination: TvDestination) {
        stack = stack + destination
    }

    fun pop(): Boolean {
        if (!canPop) return false
        stack = stack.dropLast(1)
        return true
    }

    val menuSection: TvSection
        get() = stack.asReversed().firstNotNullOf {
            when (it) {
                is TvDestination.Root -> it.section
                is TvDestination.Section -> it.section
                else -> null
            }
        }
}
