/*
 * Allowed playback speeds and their stored text form.
 */
package ru.dorvolia.tv.data

val tvPlaybackSpeeds = listOf(1f, 1.25f, 1.5f, 1.75f, 2f)

fun parseTvPlaybackSpeed(raw: String?): Float =
    raw?.toFloatOrNull()?.takeIf { value -> tvPlaybackSpeeds.any { it == value } } ?: 1f

/**
 * 2f is stored as 2, and 1.25f as 1.25.
 */
fun formatTvPlaybackSpeed(value: Float): String =
    if (value == value.toInt().toFloat()) value.toInt().toString() else value.toString()
