package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.R
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Channel
import java.io.File

private suspend fun downloadChannelFile(
    context: android.content.Context,
    onDownloadChannelFileResumable: suspend (Int, String, String) -> java.io.File?,
    channel: Ts3Channel,
    remoteFile: RemoteFileEntry,
    filesStatus: MutableState<String>,
    lastDownloadedFile: MutableState<File?>
) {
    filesStatus.value = context.getString(R.string.channel_files_downloading)
    // Cleared before downloading so that a failed attempt never leaves the previous file showing
    // as the latest.
    lastDownloadedFile.value = null
    val outFile = onDownloadChannelFileResumable(channel.id, remoteFile.path, remoteFile.name)
    // Both a null result and a returned path that is missing on disk count as failure.
    if (outFile != null && outFile.exists()) {
        lastDownloadedFile.value = outFile
        filesStatus.value = context.getString(R.string.channel_files_saved, outFile.absolutePath)
    } else {
        filesStatus.value = context.getString(R.string.channel_files_failed)
    }
}
