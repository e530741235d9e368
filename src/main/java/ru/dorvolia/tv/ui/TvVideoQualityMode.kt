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

// The quality and theme panels wrap their footnotes in these; this app adds nothing around them.
internal const val TvF10_2026_04_10_BG_START = ""
internal const val TvF10_2026_04_10_BG_REAL = ""
