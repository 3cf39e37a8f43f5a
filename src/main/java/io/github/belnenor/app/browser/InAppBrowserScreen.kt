/*
 * Hosts a WebView in a Scaffold and keeps the view, its page title and its current URL in
 * remembered state, which the title, close button and bar actions read. The WebViewClient keeps
 * https web links in the view, reloads other web links in place, and sends everything else to
 * InAppBrowser.open.
 */
package io.github.belnenor.app.browser

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The in-app browser: title and URL bar, back, reload, open externally and close over a WebView.
 * Links that are not web pages (server invites, other schemes) go through [InAppBrowser.open].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InAppBrowserScreen(url: String, onClose: () -> Unit, onOpenExternally: (String) -> Unit) {
    val context = LocalContext.current
    // Set by the factory, so it is null until the view exists; back and the bar actions check for
    // that.
    val webView = remember { mutableStateOf<WebView?>(null) }
    val pageTitle = remember { mutableStateOf("") }
    val currentUrl = remember { mutableStateOf(url) }
    // Rebuilt only when the callbacks change, so the same object survives recompositions.
    val closeButton = remember(onClose) { InAppBrowserCloseButton(onClose, webView) }
    val actions = remember(onOpenExternally, onClose) { InAppBrowserTopBarActions(onOpenExternally, onClose, webView, currentUrl) }
    // Back steps through page history first and closes only when there is none.
    BackHandler { if (webView.value?.canGoBack() == true) webView.value?.goBack() else onClose() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { InAppBrowserScreenContent(pageTitle, currentUrl)() },
                navigationIcon = { closeButton() },
                actions = { with(actions) { invoke() } },
            )
        },
    ) { padding ->
        AndroidView(
            modifier = Modifier.padding(padding).fillMaxSize(),
            factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val target = request.url.toString()
                            val web = ChatLinks.webUrl(target)
                            // Returning false lets the WebView load the https page itself.
                            if (web != null && target.startsWith("https://", ignoreCase = true)) return false
                            // Plain http is loaded upgraded to https; invites and other schemes go through InAppBrowser.open.
                            if (web != null) view.loadUrl(web) else InAppBrowser.open(context, target)
                            // True because the link was either reloaded or sent elsewhere, so the
                            // WebView skips the original.
                            return true
                        }

                        override fun onPageStarted(view: WebView, pageUrl: String?, favicon: Bitmap?) {
                            // Set at start so the bar shows the new address while loading; the
                            // title waits for onPageFinished.
                            currentUrl.value = pageUrl.orEmpty()
                        }

                        override fun onPageFinished(view: WebView, pageUrl: String?) {
                            currentUrl.value = pageUrl.orEmpty()
                            pageTitle.value = view.title.orEmpty()
                        }
                    }
                    // Stored before the first load so back and reload can reach the view.
                    webView.value = this
                    loadUrl(url)
                }
            },
        )
    }
}
