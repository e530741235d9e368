package ru.dorvolia.tv.ui

private object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, whatever it holds.
     */
    override fun invoke(p1: Any?): Any? = null
}
