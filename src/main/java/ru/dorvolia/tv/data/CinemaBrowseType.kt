package ru.dorvolia.tv.data

/**
 * Тип раздела каталога кинотеатра с сегментом пути.
 * path holds the literal URL segment, independent of the constant name.
 */
enum class CinemaBrowseType(val path: String) {
    CATEGORY("category"),
    COLLECTION("collection"),
    AUTHOR("author")
}
