/*
 * Provides a suspend action whose invocation returns at once with no effect.
 */
package ru.dorvolia.tv.ui

internal class NoOpSuspendAction : suspend () -> Unit {
    override suspend fun invoke() {
    }
}
