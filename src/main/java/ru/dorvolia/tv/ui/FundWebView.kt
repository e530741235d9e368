/*
 * Shows a web page in a Compose column through an embedded WebView that only opens https addresses
 * with a host and no user info, and puts an error line under it when loading fails. The composable
 * remembers the current WebView, its error text and a set of WebViews already destroyed, and
 * resets all three when url changes. A lifecycle observer passes pause and resume to the current
 * WebView. The render-crash handler and onRelease share the destroyed set, so each WebView is
 * destroyed only once.
 */
package ru.dorvolia.tv.ui

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.material3.Text
import java.net.URI

/**
 * Изолированный WebView без JS-bridge, доступа к file/content, смешанного контента
 * и всплывающих окон; браузерный движок корректно освобождается.
 */
@Composable
fun SafeFundWebView(
    url: String,
    modifier: Modifier = Modifier,
    javaScript: Boolean,
    initialScalePercent: Int = 0,
    html: String? = null,
    showAddress: Boolean = false,
) {
    // Written by the factory and by the client callbacks. Any non-null value is shown as text
    // under the page.
    var error by remember(url) { mutableStateOf<String?>(null) }
    // Состояния сбрасываются при смене url.
    var web by remember(url) { mutableStateOf<WebView?>(null) }
    // Holds WebViews destroyed by onRenderProcessGone. Lifecycle calls, the posted zoom and
    // onRelease check it so a dead view is not used again, and onRelease drops the entry.
    val destroyedWebs = remember(url) { mutableSetOf<WebView>() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on web, so the observer is registered again whenever a WebView is stored or cleared.
    // activeWeb captures the value for that registration.
    DisposableEffect(lifecycle, web) {
        val activeWeb = web
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> if (activeWeb != null && activeWeb !in destroyedWebs) activeWeb.onResume()
                Lifecycle.Event.ON_PAUSE -> if (activeWeb != null && activeWeb !in destroyedWebs) activeWeb.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The in-app browser names the page it shows, since the TV has no address bar.
        if (showAddress) Text(url, color = TvStyle.muted, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(bottom = 7.dp))
        // Keyed on url, so a new url builds a new WebView and the old one is released.
        key(url) { AndroidView(
            modifier = Modifier.weight(1f),
            factory = { context ->
                if (!isHttpsUrl(url)) {
                    error = "Небезопасная ссылка заблокирована"; return@AndroidView unavailableView(context)
                }
                try {
                    WebView(context).apply {
                        // Белый фон под страницей.
                        setBackgroundColor(android.graphics.Color.WHITE)
                        settings.javaScriptEnabled = javaScript
                        // DOM storage follows the javaScript flag, so it is off whenever scripts
                        // are off.
                        settings.domStorageEnabled = javaScript
                        // Начальный масштаб страницы; после загрузки она дополнительно уменьшается
                        // в onPageFinished.
                        if (initialScalePercent in 1..200) {
                            // Only values from 1 to 200 turn on the wide viewport and zoom. The
                            // default of 0 leaves the WebView's own scaling.
                            settings.useWideViewPort = true
                            settings.loadWithOverviewMode = true
                            settings.setSupportZoom(true)
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            setInitialScale(initialScalePercent)
                        }
                        // Blocks file and content URIs, pop-up windows and http subresources on
                        // https pages. The safe browsing setting exists only from API 26.
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.javaScriptCanOpenWindowsAutomatically = false
                        settings.setSupportMultipleWindows(false)
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.safeBrowsingEnabled = true

                        webViewClient = object : WebViewClient() {
                            // Each finished page is zoomed by 0.82, so a start of 100 percent ends
                            // near 82 percent. The zoom is posted and runs after the callback
                            // returns.
                            override fun onPageFinished(view: WebView, pageUrl: String?) {
                                if (initialScalePercent in 1..200) {
                                    view.post {
                                        // The view may have been replaced or destroyed before the
                                        // post runs, and then it is skipped. Any exception from
                                        // zoomBy is swallowed.
                                        if (view !== web || view in destroyedWebs) return@post
                                        runCatching { view.zoomBy(0.82f) }
                                    }
                                }
                            }

                            // Returning true cancels the navigation, so links to non-https targets
                            // do nothing and give no message. Https links open in the same
                            // WebView.
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                                !isHttpsUrl(request.url.toString())

                            override fun onReceivedError(view: WebView, request: WebResourceRequest, webError: WebResourceError) {
                                // Only main-frame failures are reported. Errors on images or
                                // scripts are ignored.
                                if (request.isForMainFrame) error = "Страница недоступна на этом ТВ. Попробуйте позже."
                            }

                            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                                // Responses such as 404 or 503 on the main frame show this
                                // message.
                                if (request.isForMainFrame && response.statusCode >= 400)
                                    error = "Страница временно недоступна. Попробуйте позже."
                            }

                            // Returning true marks the crash as handled. The view can no longer be
                            // used, so it is added to the set first and then detached and
                            // destroyed.
                            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                                error = "Встроенный браузер остановился. Попробуйте позже."
                                destroyedWebs += view
                                (view.parent as? ViewGroup)?.removeView(view)
                                view.destroy()
                                if (web == view) web = null
                                return true
                            }
                        }
                        if (html == null) loadUrl(url) else {
                            // Для встроенного HTML разрешаем сторонние cookies.
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            // The url serves as the base, so relative links and the page origin in
                            // the given html resolve against it.
                            loadDataWithBaseURL(url, html, "text/html", "UTF-8", null)
                        }
                        // Set only after setup succeeds. Storing it triggers the DisposableEffect
                        // to watch this view.
                        web = this
                    }
                } catch (_: Exception) {
                    // Any exception while building the WebView ends here and shows a placeholder
                    // instead of the page.
                    error = "Встроенный браузер недоступен на этом ТВ."; unavailableView(context)
                }
            },
            onRelease = { view -> if (view is WebView) {
                // remove returns true when the crash handler already destroyed this view, so it is
                // not destroyed a second time.
                if (!destroyedWebs.remove(view)) {
                    view.stopLoading(); view.destroy()
                }
                // Clearing web makes the DisposableEffect remove its observer.
                if (web == view) web = null
            } },
        ) }
        error?.let { Text(it, color = Color(0xFFFFD4C9), fontSize = 12.sp, modifier = Modifier.padding(top = 7.dp)) }
    }
}

/**
 * Placeholder for blocked links and failed WebView creation, on the same white background as a
 * page.
 */
private fun unavailableView(context: Context): View = TextView(context).apply {
    text = "Страница недоступна на этом ТВ"
    setTextColor(android.graphics.Color.DKGRAY)
    setBackgroundColor(android.graphics.Color.WHITE)
    gravity = android.view.Gravity.CENTER
}

private fun isHttpsUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    "https".equals(uri.scheme, true) && !uri.host.isNullOrBlank() && uri.userInfo == null
}.getOrDefault(false)
