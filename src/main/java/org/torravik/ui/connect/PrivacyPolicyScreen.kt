/*
 * Shows the bundled privacy.html asset in a WebView, restyled to match the app theme. The theme
 * background's luminance decides dark or light mode. The factory builds the WebView with that
 * background and a client that keeps local navigation inside it and sends other links out. The
 * update block injects CSS and loads the page, using the view's tag to remember the loaded mode so
 * recomposition does not reload it.
 */
package org.torravik.ui.connect

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import org.torravik.ui.iosScrollPadding

// CSS injected into the bundled privacy.html: hides the back link and sets the top padding.
private const val APP_CSS = ".back-link{display:none}.container{padding-top:16px}"

// Light-mode overrides, appended only when the app background is light.
// Appended AFTER APP_CSS so they win.
private const val LIGHT_CSS =
    "body{background:#fff}" +
    "h1{background:none;color:#1c1c1e;-webkit-text-fill-color:#1c1c1e}" +
    "section{background:#f2f2f7;border-color:rgba(0,0,0,0.06)}" +
    "section h2{color:#1c1c1e}" +
    "section p,section li{color:#3c3c43}" +
    ".last-updated,footer{color:#8e8e93}" +
    "a,section ul li::before{color:#5a52e0}"

@Composable
fun PrivacyPolicyScreen() {
    val bgColor = MaterialTheme.colorScheme.background
    // A white background has luminance 1.0, so isDark is false and LIGHT_CSS gets added; anything
    // below 0.5 counts as dark.
    val isDark = bgColor.luminance() < 0.5f

    // bgColor is read fresh in the factory; the update block reloads the
    // asset only when the dark/light classification actually flips.
    val factory = remember(bgColor) {
        { ctx: Context ->
            WebView(ctx).apply {
                setBackgroundColor(bgColor.toArgb())
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val url = request.url
                        // Returning false lets the WebView load file and about URLs itself, so
                        // relative links resolving against the asset base URL stay here.
                        if (url.scheme == "file" || url.scheme == "about") return false
                        // Failures such as no app handling the URL are swallowed, and true is
                        // returned either way, so the WebView never leaves the page.
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, url))
                        }
                        return true
                    }
                }
            }
        }
    }

    val update = remember(isDark) {
        { web: WebView ->
            if (web.tag != isDark) {
                // The tag starts as null, so the first update always loads the page.
                web.tag = isDark
                val css = APP_CSS + if (isDark) "" else LIGHT_CSS
                // If the asset has no </head>, the replace changes nothing and no CSS is injected.
                val html = web.context.assets.open("privacy.html")
                    .bufferedReader().use { it.readText() }
                    .replace("</head>", "<style>$css</style></head>")
                web.loadDataWithBaseURL(
                    "file:///android_asset/",
                    html,
                    "text/html",
                    "utf-8",
                    null,
                )
            }
        }
    }

    AndroidView(
        factory = factory,
        modifier = Modifier.fillMaxSize().padding(iosScrollPadding()),
        update = update,
    )
}
