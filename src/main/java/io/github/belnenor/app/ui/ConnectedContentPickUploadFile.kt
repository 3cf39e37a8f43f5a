/*
 * Uploads a document the user picked into a channel's file folder and reports progress through a
 * status string for the UI. The file is read on the IO dispatcher, then sent through the caller's
 * upload callback. On success the folder listing is reloaded into channelFiles. Every outcome ends
 * by writing one message into filesStatus.
 */
package io.github.belnenor.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.protocol.ChannelFilePaths
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads the file at [uri] into [uploadPath] of [channel] and refreshes the file listing. */
internal suspend fun pickUploadFile(
    context: Context,
    uploadPath: String,
    onUploadChannelFile: suspend (Int, String, ByteArray) -> Boolean,
    channel: Ts3Channel,
    onListChannelFiles: suspend (Int, String) -> List<RemoteFileEntry>,
    state: TeamSpeakServiceState,
    filesStatus: MutableState<String>,
    uri: Uri,
    channelFiles: MutableState<List<RemoteFileEntry>>,
) {
    filesStatus.value =
        context.getString(R.string.channel_files_uploading)
    // Reading the content URI is blocking I/O, so it runs off the caller's dispatcher.
    val payload = withContext(Dispatchers.IO) { connectedContentPrepareUpload(context, uri) }
    // A null result is reported as a plain upload failure.
    if (payload == null) {
        filesStatus.value = context.getString(R.string.channel_files_upload_failed)
        return
    }
    // An oversized file stops here, before any network call.
    if (payload.tooLarge) {
        filesStatus.value = context.getString(R.string.channel_files_too_large)
        return
    }
    val target = ChannelFilePaths.join(uploadPath, payload.fileName)
    val uploaded = onUploadChannelFile(channel.id, target, payload.bytes)
    val status = if (uploaded) {
        // The listing is refreshed only after a successful upload, from the same folder the file
        // went into, so the new entry shows up.
        channelFiles.value = onListChannelFiles(channel.id, uploadPath)
        context.getString(
            R.string.channel_files_uploaded,
            payload.fileName,
        )
    } else {
        // Prefer the server's error text when there is one.
        state.channelError?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.channel_files_upload_failed)
    }
    filesStatus.value = status
}
