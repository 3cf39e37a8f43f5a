/*
 * Composable lambda that shows the update_downloading string resource as a single Text.
 */
package io.github.belnenor.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Suppress("ObjectPropertyName")
internal val UpdateDownloadingTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.update_downloading))
}
