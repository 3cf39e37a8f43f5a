/*
 * Deletes one remote file from a channel and writes a success or failure message to the status
 * state.
 */
package io.github.belnenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.belnenor.app.R
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Channel

internal suspend fun connectedContentDeleteFile(
    onDeleteChannelFile: suspend (Int, String) -> Boolean,
    channel: Ts3Channel,
    file: RemoteFileEntry,
    onListChannelFiles: suspend (Int, String) -> List<RemoteFileEntry>,
    context: Context,
    filesPathState: MutableState<String>,
    channelFilesState: MutableState<List<RemoteFileEntry>>,
    filesStatusState: MutableState<String>,
) {
    // The file is addressed by its own stored path, not joined with the browsed path.
    val deleted = onDeleteChannelFile(channel.id, file.path)
    filesStatusState.value = if (!deleted) {
        context.getString(R.string.channel_files_delete_failed)
    } else {
        // The reload uses the browsed path, so the view stays in the same folder and only happens
        // after a successful delete.
        channelFilesState.value = onListChannelFiles(channel.id, filesPathState.value)
        context.getString(R.string.channel_files_deleted, file.name)
    }
}
