/*
 * Shows the channel_files_delete string resource as a Material3 Text, looked up with
 * stringResource when composed.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ChannelFilesDeleteLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.channel_files_delete))
    }
}
