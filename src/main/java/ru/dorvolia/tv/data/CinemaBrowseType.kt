package ru.dorvolia.tv.data

/** Тип раздела каталога кинотеатра с сегментом пути. */
enum class CinemaBrowseType(val path: String) {
    /**
     * path holds the literal URL segment, independent of the constant name.
     */
    CATEGORY("category"),
    COLLECTION("collection"),
    AUTHOR("author")
}
