/*
 * Shows the in-app browser title block, with the page title above the current URL and each line
 * clipped with an ellipsis. Both values come from MutableState holders shared with their owner, so
 * reading .value here makes the text recompose whenever they change.
 */
package io.github.belnenor.app.browser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import io.github.belnenor.app.R

internal class InAppBrowserScreenContent(
    private val pageTitle: MutableState<String>,
    private val currentUrl: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A title that is empty or only whitespace falls back to the browser_title string
            // resource.
            Text(
                text = pageTitle.value.ifBlank { stringResource(R.string.browser_title) },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The URL is shown as it stands, with no fallback, in a smaller label style and muted
            // color.
            Text(
                text = currentUrl.value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
