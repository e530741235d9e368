package ru.dorvolia.tv.data

/** Каталоговые вкладки кинотеатра: категории, подборки и авторы. */
data class CinemaDiscovery(
    val categories: List<CinemaDiscoveryEntry>,
    val collections: List<CinemaDiscoveryEntry>,
    val authors: List<CinemaDiscoveryEntry>
)
