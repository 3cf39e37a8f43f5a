/*
 * Shows the channel_files_folder_name string resource as a Material3 Text. It can be called from
 * any composable context.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ChannelFilesFolderNameLabel {
    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.channel_files_folder_name))
    }
}
