package ru.dorvolia.tv.data

/** Карточка кинотеатра: лекция, аудиостатья или комбинированный материал. */
data class CinemaCard(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val imageUrl: String?,
    val hasVideo: Boolean,
    val hasAudio: Boolean,
    val progress: CinemaProgress? = null
)
