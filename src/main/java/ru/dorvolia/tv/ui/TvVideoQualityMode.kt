package ru.dorvolia.tv.ui

/**
 * How the playing source sets its quality, for the quality panel: an adaptive stream (HLS or DASH)
 * picks it by itself, a plain file is played as it is.
 */
enum class TvVideoQualityMode { Auto, Original }

val TvPlaybackSession.selectedQuality: TvVideoQualityMode
    get() = if (sources.getOrNull(sourceIndex)?.adaptive != null) TvVideoQualityMode.Auto else TvVideoQualityMode.Original

/** The playing source's name, e.g. "Оригинал"; quality is chosen among the sources. */
val TvPlaybackSession.qualityStatus: String
    get() = sources.getOrNull(sourceIndex)?.label.orEmpty()
