/*
 * Gives each kind of focusable element a scale factor: PLAYER's is largest, FIELD's smallest.
 */
package ru.dorvolia.tv.ui

enum class TvFocusKind(val scale: Float) {
    POSTER(1.045f),
    CARD(1.025f),
    BUTTON(1.045f),
    TEXT(1.025f),
    MENU(1.025f),
    PLAYER(1.09f),
    FIELD(1.015f)
}
