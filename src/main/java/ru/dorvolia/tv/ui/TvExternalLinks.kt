/*
 * Opens a web address, trying the system browser, then the app's own browser activity, then a
 * toast.
 */
package ru.dorvolia.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.URI
import ru.dorvolia.tv.TvBrowserActivity

fun openTvExternal(context: Context, value: String) {
    val uri = runCatching {
        URI(value)
    }.getOrNull()
    // An unparsable value leaves uri null and fails the scheme test, so only https addresses with
    // a host and no user part are opened.
    if (uri?.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) return
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(value)).addCategory(Intent.CATEGORY_BROWSABLE)
        )
    } catch (_: Exception) {
        // Without a system browser the page opens in the app's own browser.
        try {
            context.startActivity(Intent(context, TvBrowserActivity::class.java).putExtra("url", value))
        } catch (_: Exception) {
            Toast.makeText(context, "На телевизоре не найден браузер", Toast.LENGTH_LONG).show()
        }
    }
}
