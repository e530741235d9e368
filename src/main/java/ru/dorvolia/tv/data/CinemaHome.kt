package ru.dorvolia.tv.data

/** Главная лента кинотеатра: заголовок, ряды карточек и статистика. */
data class CinemaHome(
    val title: String,
    val rails: List<CinemaRail>,
    val stats: CinemaHomeStats? = null
)
