/*
 * Shows a channel's remote files as a Compose dialog, with the files listed by folder.
 * ChannelFilesDialog keeps all mutable state in remembered MutableStates: the current path, the
 * listing, the loading flag, status text, the last downloaded file, the pending delete and the
 * folder-name prompt. It passes plain values and callbacks down to ChannelFilesDialogContent,
 * which draws the list through ChannelFileItem. Navigation, upload, delete and folder creation
 * each launch a coroutine in one remembered scope and hand it the state holders they update. The
 * folder prompt and the delete confirmation are extra dialogs drawn on top only while their state
 * is set.
 */
package io.github.belnenor.app.ui

import android.content.Intent
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.protocol.ChannelFilePaths
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Channel
import java.io.File
import kotlinx.coroutines.launch

/**
 * Holds no state of its own except pendingDelete, which a row's bin writes so the caller can show
 * its confirmation. Every other change leaves through the callbacks.
 */
@Composable
@Suppress("LongParameterList")
internal fun ChannelFilesDialogContent(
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
    // The body is capped at 440dp and the list below at 280dp, so the progress bar, status line
    // and saved-file buttons stay in view under a long listing.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 440.dp),
    ) {
        // Shows the path in the same ChannelFilePaths.normalize form that the caller compares with
        // "/" to decide canGoUp.
        Text(
            stringResource(
                R.string.channel_files_path,
                ChannelFilePaths.normalize(currentPath),
            ),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The caller passes true only when the normalized path is not "/", so the root has no way
        // up.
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
            // Loading is checked before emptiness, so an empty list during a reload shows the
            // spinner and not the empty message.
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
                    // Keying by path keeps each row's identity across reloads. LazyColumn requires
                    // unique keys, so one listing must not hold two entries with the same path.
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
        // A null progress hides the bar. The value is clamped, so 1.2 draws a full bar and -0.1 an
        // empty one.
        transferProgress?.let {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { it.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Shown only when the caller passes a non-null message; the caller turns a blank local
        // status into null.
        statusMessage?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // Both buttons act on the last downloaded file, so they appear only after a download has
        // returned one.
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

/** One entry: a tap opens a folder or downloads a file; the bin asks to delete it. */
@Composable
internal fun ChannelFileItem(
    file: RemoteFileEntry,
    onOpenDirectory: (RemoteFileEntry) -> Unit,
    onDownload: (RemoteFileEntry) -> Unit,
    onDelete: (RemoteFileEntry) -> Unit,
) {
    // The whole row is the tap target, built from the entry and both callbacks.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = OpenOrDownloadAction(file, onOpenDirectory, onDownload))
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (file.isDirectory) Icons.Outlined.Folder else Icons.AutoMirrored.Outlined.InsertDriveFile,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives the text column the width left after the icons, so a long name is
        // ellipsized instead of pushing the bin off the row.
        Column(Modifier.weight(1f)) {
            Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Folders show no size. For files the byte count is formatted with the current
            // context.
            if (!file.isDirectory) {
                Text(
                    Formatter.formatShortFileSize(LocalContext.current, file.size),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // This only reports the entry upward; in the dialog it sets pendingDelete, and deletion
        // waits for the confirmation.
        IconButton(onClick = { onDelete(file) }) {
            Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.channel_files_delete))
        }
    }
}

/**
 * The files of [channel], opened from the channel's dialog: browse its folders, download and open or share
 * a file, upload a picked file, make a folder, delete. Each step reports in the status line.
 */
@Composable
internal fun ChannelFilesDialog(
    channel: Ts3Channel,
    state: TeamSpeakServiceState,
    title: String,
    onListChannelFiles: suspend (Int, String) -> List<RemoteFileEntry>,
    onDownloadChannelFileResumable: suspend (Int, String, String?) -> File?,
    onUploadChannelFile: suspend (Int, String, ByteArray) -> Boolean,
    onDeleteChannelFile: suspend (Int, String) -> Boolean,
    onCreateChannelDirectory: suspend (Int, String) -> Boolean,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Browsing starts at the root "/".
    val filesPath = remember { mutableStateOf("/") }
    val channelFiles = remember { mutableStateOf(emptyList<RemoteFileEntry>()) }
    val filesStatus = remember { mutableStateOf("") }
    // Starts true so the spinner shows until the first listing from the LaunchedEffect arrives.
    val filesLoading = remember { mutableStateOf(true) }
    // Stays null until a download returns a file; after that it drives the Open and Share buttons.
    val lastDownloadedFile = remember { mutableStateOf<File?>(null) }
    val pendingDelete = remember { mutableStateOf<RemoteFileEntry?>(null) }
    val showCreateFolder = remember { mutableStateOf(false) }
    val folderName = remember { mutableStateOf("") }
    // A cancelled pick gives a null uri and does nothing. The upload reads filesPath when the pick
    // returns, so the file goes to the folder shown at that moment.
    val pickUpload = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch { pickUploadFile(context, filesPath.value, onUploadChannelFile, channel, onListChannelFiles, state, filesStatus, uri, channelFiles) }
        }
    }
    // Keyed on channel.id, the first listing runs when the dialog appears and again if the channel
    // id changes. It is cancelled when the dialog leaves composition.
    LaunchedEffect(channel.id) { connectedContentOpenChannelTransfer(onListChannelFiles, channel, channelFiles, filesLoading) }
    // Sets the path and the loading flag before launching the reload, so the new path and spinner
    // show at once. Refresh calls this with the current path.
    val open = { path: String ->
        filesPath.value = path
        filesLoading.value = true
        scope.launch { reloadChannelFiles(onListChannelFiles, channel, path, channelFiles, filesLoading) }
    }
    // A recovery message from the service state takes precedence over the local status. For
    // example, if the state carries one, it is shown even when filesStatus holds text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            ChannelFilesDialogContent(
                currentPath = filesPath.value,
                canGoUp = ChannelFilePaths.normalize(filesPath.value) != "/",
                onGoUp = { open(ChannelFilePaths.parent(filesPath.value)) },
                loading = filesLoading.value,
                files = channelFiles.value,
                transferProgress = state.channelFileTransferProgress,
                statusMessage = state.channelFileRecoveryMessage ?: filesStatus.value.ifBlank { null },
                savedFileReady = lastDownloadedFile.value != null,
                pendingDelete = pendingDelete,
                onOpenDirectory = { open(it.path) },
                onDownload = { scope.launch { downloadChannelFile(context, onDownloadChannelFileResumable, channel, it, filesStatus, lastDownloadedFile) } },
                onOpenSaved = { lastDownloadedFile.value?.let { shareDownloadedFile(context, it, Intent.ACTION_VIEW) } },
                onShareSaved = { lastDownloadedFile.value?.let { shareDownloadedFile(context, it) } },
            )
        },
        confirmButton = {
            TextButton({ pickUpload.launch("*/*") }) { ChannelFilesUploadLabel() }
            TextButton({ folderName.value = ""; showCreateFolder.value = true }) { ChannelFilesCreateFolderLabel() }
            TextButton({ open(filesPath.value) }) { ChannelFilesRefreshLabel() }
        },
        dismissButton = { TextButton(onDismiss) { ChannelFilesCancelLabel() } },
    )
    // The name typed here is handed to connectedContentCreateFolder together with the path holder,
    // so the folder is created relative to the path current when the coroutine runs.
    if (showCreateFolder.value) {
        AlertDialog(
            onDismissRequest = { showCreateFolder.value = false },
            text = { OutlinedTextField(folderName.value, { folderName.value = it }, label = { ChannelFilesFolderNameLabel() }, singleLine = true) },
            confirmButton = {
                CreateFolderButton({ name ->
                    scope.launch {
                        connectedContentCreateFolder(name, onCreateChannelDirectory, channel, onListChannelFiles, context, filesPath, channelFiles, filesStatus)
                    }
                }, folderName, showCreateFolder)()
            },
            dismissButton = { TextButton({ showCreateFolder.value = false }) { ChannelFilesCreateFolderCancelLabel() } },
        )
    }
    // The confirmation lives exactly as long as pendingDelete is non-null. Dismissing or
    // cancelling clears it, and the delete goes to connectedContentDeleteFile with the path and
    // listing holders.
    pendingDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            text = { Text(target.name) },
            confirmButton = {
                ChannelFilesDeleteButton({ file ->
                    scope.launch {
                        connectedContentDeleteFile(onDeleteChannelFile, channel, file, onListChannelFiles, context, filesPath, channelFiles, filesStatus)
                    }
                }, target, pendingDelete)()
            },
            dismissButton = { TextButton({ pendingDelete.value = null }) { ChannelFilesDeleteCancelLabel() } },
        )
    }
}
