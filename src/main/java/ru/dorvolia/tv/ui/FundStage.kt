/*
 * Five fund flow stages; their ordinals follow this declaration order.
 */
package ru.dorvolia.tv.ui

internal enum class FundStage {
    LIST,
    DETAIL,
    AMOUNT,
    CREATING,
    CHECKOUT
}
