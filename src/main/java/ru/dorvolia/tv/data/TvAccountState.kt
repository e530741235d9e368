/*
 * Immutable account snapshot; defaults give an uninitialized state with generation zero and all
 * other fields null.
 */
package ru.dorvolia.tv.data

data class TvAccountState(
    val initialized: Boolean = false,
    val userId: String? = null,
    val name: String? = null,
    val message: String? = null,
    val generation: Long = 0,
)
