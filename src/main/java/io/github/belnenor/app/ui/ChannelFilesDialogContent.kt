package io.github.belnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.protocol.ChannelFilePaths
import io.github.belnenor.protocol.RemoteFileEntry

@Composable
@Suppress("LongParameterList")
private fun ChannelFilesDialogContent(
    currentPath: String,
    canGoUp: Boolean,
    onGoUp: () -> Unit,
    loading: Boolean,
    files: List<RemoteFileEntry>,
    transferProgress: Float?,
    statusMessage: String?,
    savedFileReady: Boolean,
    pendingDelete: MutableState<RemoteFileEntry?>,
    onOpenDirectory: (RemoteFileEntry) -> Unit,
    onDownload: (RemoteFileEntry) -> Unit,
    onOpenSaved: () -> Unit,
    onShareSaved: () -> Unit,
) {
    // The 440 dp cap leaves room below the 280 dp list for the path, up row, progress, status and
    // saved-file buttons.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 440.dp),
    ) {
        // The path is normalized only for display; callbacks never see this form.
        Text(
            stringResource(
                R.string.channel_files_path,
                ChannelFilePaths.normalize(currentPath),
            ),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (canGoUp) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onGoUp)
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(10.dp))
                Text(stringResource(R.string.channel_files_up))
            }
        }
        when {
            // Loading is checked before emptiness, so the spinner replaces the list even when old
            // files are still present, and "empty" never shows during a fetch.
            loading ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.dp,
                    )
                }

            files.isEmpty() ->
                Text(
                    stringResource(R.string.channel_files_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

            else ->
                LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    // Compose requires LazyColumn keys to be unique, so two entries with the same
                    // path in one listing would throw. Keying by path keeps each row's state
                    // attached to its entry when the list reloads.
                    items(files, key = { it.path }) { file ->
                        ChannelFileItem(
                            file = file,
                            onOpenDirectory = onOpenDirectory,
                            onDownload = onDownload,
                            onDelete = { pendingDelete.value = it },
                        )
                    }
                }
        }
        transferProgress?.let {
            Spacer(Modifier.height(8.dp))
            // Out-of-range values are clamped, so 1.3 draws a full bar and -0.2 an empty one. A
            // null progress hides the bar entirely.
            LinearProgressIndicator(
                progress = { it.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        statusMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        if (savedFileReady) {
            Row {
                TextButton(onOpenSaved) {
                    Text(stringResource(R.string.channel_files_open_saved))
                }
                TextButton(onShareSaved) {
                    Text(stringResource(R.string.channel_files_share_saved))
                }
            }
        }
    }
}
