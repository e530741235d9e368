/*
 * Release record with version code and name, package, download URL, SHA-256 value, size, notes and
 * a required flag.
 */
package ru.dorvolia.tv.data.update

data class TvRelease(
    val versionCode: Long,
    val versionName: String,
    val packageName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val required: Boolean,
)
