/*
 * Shows the channel_files_create_folder string resource as a Material3 Text, looked up with
 * stringResource during composition, with no receiver needed.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ChannelFilesCreateFolderLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.channel_files_create_folder))
    }
}
