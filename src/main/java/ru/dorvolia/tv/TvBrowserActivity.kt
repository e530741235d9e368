/*
 * Shows one web page, given as the "url" intent extra, in a full-screen web view with a close
 * button beneath it. The URL is checked before any UI is set, and the activity finishes at once
 * when the check fails.
 */
package ru.dorvolia.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.net.URI
import ru.dorvolia.tv.ui.SafeFundWebView
import ru.dorvolia.tv.ui.TvButton
import ru.dorvolia.tv.ui.TvFocusPolicy
import ru.dorvolia.tv.ui.TvStyle

class TvBrowserActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val targetUrl = intent.getStringExtra("url")
        val uri = targetUrl?.let { url -> runCatching { URI(url) }.getOrNull() }
        // Only https URLs with a host and without credentials are opened
        if (targetUrl == null || uri?.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) {
            finish()
            // Returning here keeps setContent from running on a finishing activity.
            return
        }
        setContent {
            TvFocusPolicy {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(TvStyle.background)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The weight lets the web view take all the height the close button leaves
                    // free.
                    SafeFundWebView(
                        targetUrl,
                        Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        // General pages need their scripts, unlike the fund's own documents.
                        javaScript = true,
                        showAddress = true,
                        initialScalePercent = 100
                    )
                    // The button only ends this activity.
                    TvButton("Закрыть", onClick = { finish() })
                }
            }
        }
    }
}
