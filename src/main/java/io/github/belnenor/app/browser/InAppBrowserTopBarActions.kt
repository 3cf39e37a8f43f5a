/*
 * Supplies the trailing top-bar actions of the in-app browser: reload, open the current URL
 * externally, and close. It reads the shared WebView and URL holders at click time. As a RowScope
 * extension, invoke must be called inside a row such as an actions slot.
 */
package io.github.belnenor.app.browser

import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal class InAppBrowserTopBarActions(
    private val onOpenExternal: (String) -> Unit,
    private val onClose: () -> Unit,
    private val webView: MutableState<WebView?>,
    private val currentUrl: MutableState<String>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // This lambda is remembered with no keys. It reads webView.value when clicked, and with no
        // WebView held the click does nothing.
        IconButton(
            onClick = remember {
                {
                    webView.value?.reload()
                }
            },
        ) {
            Icon(
                Icons.Default.Refresh,
                contentDescription = stringResource(R.string.browser_reload),
            )
        }
        // The URL is read on click, not at composition, so the latest one is passed.
        IconButton(
            onClick = remember(onOpenExternal) { { onOpenExternal(currentUrl.value) } },
        ) {
            Icon(
                Icons.Default.OpenInBrowser,
                contentDescription = stringResource(R.string.browser_open_in_browser),
            )
        }
        // Unlike the back arrow, this button calls onClose directly and skips page history.
        IconButton(onClick = onClose) {
            Icon(
                Icons.Default.Close,
                contentDescription = stringResource(R.string.browser_close),
            )
        }
    }
}
