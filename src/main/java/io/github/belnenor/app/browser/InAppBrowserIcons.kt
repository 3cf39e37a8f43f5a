/*
 * Holds four composable lambdas, each drawing a Material icon whose content description is read
 * from a string resource during composition, so the label follows the current locale. Because they
 * are properties of an object, each lambda is created once, and the same instance can be passed as
 * an icon slot argument every time.
 */
package io.github.belnenor.app.browser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

/**
 * Retained lambdas for [InAppBrowserActivity]'s icon content, so they're not allocated on every recomposition.
 */
internal object InAppBrowserIcons {

    /**
     * The AutoMirrored arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.browser_back)) }

    val refreshIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.Refresh, stringResource(R.string.browser_refresh)) }

    val openExternalIcon: @Composable (() -> Unit) = { Icon(Icons.Outlined.OpenInBrowser, stringResource(R.string.browser_open_external)) }

    val closeIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.Close, stringResource(R.string.browser_close)) }
}
