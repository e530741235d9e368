/*
 * Checks the update server for a newer build of this same app, downloads it into the cache with
 * size and SHA-256 checks, and builds intents that install it. check filters the server's offer
 * and drops a version that skip stored in shared preferences. download streams the chosen release
 * to a temporary file and renames it only after every check passes. installerIntent gives that
 * file to the system installer, which may first need the settings screen from permissionIntent
 * when needsInstallPermission is true.
 */
package ru.dorvolia.tv.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.tv.data.AppApiClient

class TvUpdateRepository(private val context: Context, private val api: AppApiClient) {
    private val preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    suspend fun check(): TvRelease? = withContext(Dispatchers.IO) {
        val installed = installedVersion()
        val json = api.getData("/api/app/v1/updates?platform=android_tv&versionCode=$installed&sdk=${Build.VERSION.SDK_INT}")
        val o = json.optJSONObject("update") ?: return@withContext null
        val release = TvRelease(
            o.optLong("versionCode"),
            o.optString("versionName"),
            o.optString("packageName"),
            o.optString("apkUrl"),
            o.optString("sha256"),
            o.optLong("sizeBytes"),
            o.optString("notes"),
            o.optBoolean("required")
        )
        // Drops offers that are not newer than the installed build, that name another package, or
        // that have a blank versionName; e.g. installed 42 and offered 42 gives null.
        if (release.versionCode <= installed || release.packageName != context.packageName || release.versionName.isBlank()) return@withContext null
        // Size must lie in 1..MAX_APK_BYTES, the hash must be exactly 64 hex characters and the
        // URL must pass secureUrl.
        if (release.size !in 1..MAX_APK_BYTES || !release.sha256.matches(Regex("[a-fA-F0-9]{64}")) || !secureUrl(release.url)) return@withContext null
        // A required release is offered even if the user skipped that same versionCode.
        if (!release.required && preferences.getLong("skipped_android_tv", -1L) == release.versionCode) return@withContext null
        release
    }

    fun skip(release: TvRelease) {
        if (!release.required) preferences.edit().putLong("skipped_android_tv", release.versionCode).apply()
    }

    suspend fun download(release: TvRelease, progress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        // Repeats the package and URL checks, so a release that did not come through check is
        // still rejected.
        require(release.packageName == context.packageName && secureUrl(release.url))
        val dir = File(context.cacheDir, "app-update").apply { mkdirs() }
        val temporary = File(dir, "pending.apk")
        val target = File(dir, "release.apk")
        // Leftovers are removed so a stale release.apk is never returned and the later renameTo
        // has no existing target.
        temporary.delete()
        target.delete()
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(release.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                // With redirects off, a 3xx answer fails the status-200 check below.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/vnd.android.package-archive")
            }
            // An unknown length is -1 and passes the size checks, so the byte count in the loop is
            // the real limit.
            val expected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) connection.contentLengthLong else connection.contentLength.toLong()
            check(connection.responseCode == 200 && expected <= MAX_APK_BYTES && expected <= release.size) { "Сервер не отдал ожидаемый APK." }
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            var percent = -1
            connection.inputStream.use { input -> temporary.outputStream().buffered().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    downloaded += read
                    // Stops the download as soon as the stream grows past the declared size.
                    check(downloaded <= MAX_APK_BYTES && downloaded <= release.size) { "Размер APK не совпадает." }
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    // E.g. 250 of 1,000 bytes gives 25, and progress is called only when this
                    // whole percent changes.
                    val nextPercent = (downloaded * 100L / release.size).toInt()
                    if (nextPercent != percent) {
                        percent = nextPercent
                        progress(nextPercent)
                    }
                }
            }}
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // Needs the exact declared length and a hash match that ignores case.
            check(downloaded == release.size && actual.equals(release.sha256, ignoreCase = true)) { "Контрольная сумма APK не совпала." }
            val archive = context.packageManager.getPackageArchiveInfo(temporary.path, 0)
            val archiveVersion = archive?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() }
            // An unparsable archive gives null, which fails this check.
            check(archive?.packageName == context.packageName && archiveVersion == release.versionCode) { "APK содержит другое приложение или версию." }
            check(temporary.renameTo(target)) { "Не удалось подготовить APK к установке." }
            target
        } catch (exception: Exception) {
            // Removes a partial or rejected file. release.apk exists only after a successful
            // rename.
            temporary.delete()
            throw exception
        } finally {
            connection?.disconnect()
        }
    }

    fun installerIntent(apk: File): Intent {
        // The authority is the package name plus ".updates", so it must match the FileProvider
        // declared for that name.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Before Android O there is no per-app install permission, so this returns false.
     */
    fun needsInstallPermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()
    fun permissionIntent(): Intent = Intent(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES else Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    private fun installedVersion(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }
    /**
     * A malformed URL becomes false. Only https with a host, no user info and no fragment is
     * accepted.
     */
    private fun secureUrl(value: String): Boolean = runCatching { val url = URL(value); url.protocol == "https" && url.host.isNotBlank() && url.userInfo == null && url.ref == null }.getOrDefault(false)
    private companion object { const val MAX_APK_BYTES = 1_000_000_000L }
}
