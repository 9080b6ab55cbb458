/*
 * Shows the web app in a full-screen WebView under a top bar with pairing and logout buttons, and
 * hands it the stored auth token. The token is collected from authStorage as Compose state. It
 * reaches the page by being injected as window.ARGUS_TOKEN when a page starts and again on each
 * recomposition, and through the bridge's getToken(). All three paths give it out only when the
 * current page matches APP_URL's scheme, host and port. currentPage is written in onPageStarted
 * and read on the bridge thread, so it is held in an AtomicReference.
 */
package de.quavarex.argus.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import de.quavarex.argus.ArgusApp
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * Used both as the first page loaded and as the reference origin that isAppOrigin compares
 * against.
 */
private const val APP_URL = "https://webapp.example/"

/**
 * Hauptscreen: TopAppBar mit Aktionsknöpfen und vollbildige WebView.
 *
 * Lädt die Argus-Web-App in einer embedded-style WebView
 * mit JS-Bridge (ArgusBridge) für Token-Übergabe.
 * Stripe-Checkout/Portal-URLs öffnen externen Browser.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewScreen(
    onLogout: () -> Unit,
    onStartPairing: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as ArgusApp
    val scope = rememberCoroutineScope()
    // Stays null until storage emits. Because this is a delegated property, closures created once
    // (bridge, WebViewClient) still read the current value on each access.
    val token by app.authStorage.token.collectAsState(initial = null)
    // Aktuell geladene Hauptseite; der Token wird nur an die eigene Web-App-Origin gegeben.
    val currentPage = remember { AtomicReference<Uri?>(null) }

    // JS-Bridge zwischen WebView und nativem Code.
    // Web-App kann z. B. `window.ArgusBridge.getToken()` oder `.onLogoutRequested()` aufrufen.
    val bridge = remember {
        // Remembered, so the same instance is registered with the WebView that factory creates
        // once.
        object {
            /**
             * Only methods annotated like this are callable from JavaScript.
             */
            @JavascriptInterface
            fun onLogoutRequested() {
                // Storage is cleared before onLogout is invoked, the same order as the toolbar
                // logout button.
                scope.launch {
                    app.authStorage.clear()
                    onLogout()
                }
            }

            @JavascriptInterface
            fun openPairing() {
                // Bridge calls come on the WebView's bridge thread; navigation runs on the main one.
                scope.launch { onStartPairing() }
            }

            /**
             * Never returns null to JavaScript. A foreign origin, no page yet, or no stored token
             * all yield an empty string.
             */
            @JavascriptInterface
            fun getToken(): String = if (isAppOrigin(currentPage.get())) token ?: "" else ""
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Argus") },
                actions = {
                    IconButton(onClick = onStartPairing) { Text("🔗") }
                    IconButton(onClick = {
                        scope.launch {
                            // Same sequence as the bridge's onLogoutRequested, so both logout
                            // paths behave alike.
                            app.authStorage.clear()
                            onLogout()
                        }
                    }) { Text("⎋") }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // factory builds and configures the WebView once. The update lambda runs on
            // recomposition, such as when token changes after login.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        // JavaScript is required for both the bridge and the injected globals.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.databaseEnabled = true
                        // HTTP subresources are blocked on HTTPS pages.
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        // Appends a suffix to the platform's default user agent rather than
                        // replacing it.
                        settings.userAgentString = settings.userAgentString + " ArgusAndroid/1.0"

                        // The name here is the global the page calls, e.g.
                        // window.ArgusBridge.getToken().
                        addJavascriptInterface(bridge, "ArgusBridge")

                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest,
                            ): Boolean {
                                val url = request.url
                                // URLs without a host give an empty string, which matches no
                                // substring check below.
                                val host = url.host.orEmpty()
                                // Stripe-Checkout/Portal → externer Browser.
                                if (host.contains("stripe.com", ignoreCase = true) ||
                                    host.contains("checkout.stripe.com", ignoreCase = true)
                                ) {
                                    // Example: checkout.stripe.com contains "stripe.com" and opens
                                    // outside. Returning true stops the WebView from loading it.
                                    openExternal(view, url)
                                    return true
                                }
                                // http(s)- und argus-URLs lädt die WebView selbst, andere Schemata gehen ans System.
                                if (url.scheme in listOf("http", "https", "argus")) return false
                                // Schemes such as tel: or mailto: are handed to other apps.
                                try {
                                    view.context.startActivity(Intent(Intent.ACTION_VIEW, url))
                                    return true
                                } catch (_: Exception) {
                                    // If no app can handle the intent, the WebView is left to load
                                    // the URL itself.
                                    return false
                                }
                            }

                            // currentPage is set first, so getToken calls from the new page are
                            // judged by its origin.
                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                // Token als window.ARGUS_TOKEN setzen (alternativ: JS-Bridge getToken()),
                                // nur auf Seiten der eigenen Web-App-Origin.
                                val pageUri = url?.let { Uri.parse(it) }
                                currentPage.set(pageUri)
                                // Apostrophes are removed so the token cannot end the
                                // single-quoted JS literal, e.g. ab'c becomes abc.
                                val t = if (isAppOrigin(pageUri)) token?.replace("'", "") ?: "" else ""
                                view?.evaluateJavascript(
                                    "window.ARGUS_TOKEN='$t';window.ARGUS_PLATFORM='android';",
                                    null,
                                )
                            }
                        }

                        // This load goes through onPageStarted like any other, which performs the
                        // first token injection.
                        loadUrl(APP_URL)
                    }
                },
                update = { webView ->
                    // Falls Token nachträglich kommt (Login): JS injizieren.
                    val pageUri = webView.url?.let { Uri.parse(it) }
                    val t = if (isAppOrigin(pageUri)) token?.replace("'", "") ?: "" else ""
                    webView.evaluateJavascript("window.ARGUS_TOKEN='$t';", null)
                },
            )

        }
    }
}

private fun isAppOrigin(url: Uri?): Boolean {
    if (url == null) return false
    val base = Uri.parse(APP_URL)
    return url.scheme.equals(base.scheme, ignoreCase = true) &&
        url.host.equals(base.host, ignoreCase = true) &&
        url.port == base.port
}

/**
 * Tries a Custom Tab first and falls back to a plain ACTION_VIEW intent if launching it throws.
 */
private fun openExternal(view: WebView, url: Uri) {
    runCatching {
        CustomTabsIntent.Builder().build().launchUrl(view.context, url)
    }.onFailure {
        view.context.startActivity(Intent(Intent.ACTION_VIEW, url))
    }
}
