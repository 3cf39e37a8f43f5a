/*
 * Draws the back-arrow button of the in-app browser, which walks back through the WebView's page
 * history and calls onClose only when no WebView is held or it has no earlier page.
 */
package io.github.belnenor.app.browser

import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal class InAppBrowserCloseButton(
    private val onClose: () -> Unit,
    private val webView: MutableState<WebView?>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is rebuilt only when onClose changes, and it reads webView.value at
        // click time, so a WebView assigned after composition is still used.
        IconButton(
            onClick = remember(onClose) {
                {
                    // Step back through the page history first; close only when there is none left.
                    val view = webView.value
                    if (view != null && view.canGoBack()) {
                        view.goBack()
                    } else {
                        onClose()
                    }
                }
            },
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.browser_close),
            )
        }
    }
}
