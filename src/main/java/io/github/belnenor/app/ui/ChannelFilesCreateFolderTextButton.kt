/*
 * Shows the same channel_files_create_folder string as a Text, but its invoke extends RowScope, so
 * it can only be called from row-scoped content.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

object ChannelFilesCreateFolderTextButton {
    @Composable
    operator fun RowScope.invoke() {
        Text(stringResource(R.string.channel_files_create_folder))
    }
}
