package ru.dorvolia.tv.data

/**
 * Разделы приложения. The declaration order is the order of the navigation rail; slug names the
 * rail icon and keys per-section state, title is what the rail and the top bar show.
 */
enum class TvSection(val slug: String, val title: String) {
    HOME("home", "Главная"),
    START("start", "С чего начать"),
    POPULAR("popular", "Популярное"),
    // The video and audio catalogues, each listing works of its kind (CinemaLibrarySource.Catalog).
    VIDEO("video", "Видео"),
    AUDIO("audio", "Аудио"),
    LECTURES("lectures", "Лекции"),
    MADE("made", "Аудиокниги"),
    MUSIC("music", "Музыка"),
    BLOG("blog", "Статьи"),
    CATALOG("media", "Каталог"),
    FUND("fund", "Фонд"),
    SETTINGS("settings", "Настройки"),
    // The two below live in the top bar, not in the rail.
    SEARCH("search", "Поиск"),
    // Shown as "Войти" to a guest; the top bar swaps the title once signed in.
    ACCOUNT("account", "Войти")
}
