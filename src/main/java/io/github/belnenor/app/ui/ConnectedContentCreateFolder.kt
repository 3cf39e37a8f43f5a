/*
 * Creates a folder inside the channel's currently browsed path and writes a success or failure
 * message to the status state.
 */
package io.github.belnenor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.belnenor.app.R
import io.github.belnenor.protocol.ChannelFilePaths
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Channel

internal suspend fun connectedContentCreateFolder(
    name: String,
    onCreateChannelDirectory: suspend (Int, String) -> Boolean,
    channel: Ts3Channel,
    onListChannelFiles: suspend (Int, String) -> List<RemoteFileEntry>,
    context: Context,
    filesPathState: MutableState<String>,
    channelFilesState: MutableState<List<RemoteFileEntry>>,
    filesStatusState: MutableState<String>,
) {
    // The new folder's path is the browsed path joined with the given name.
    val path = ChannelFilePaths.join(filesPathState.value, name)
    val created = onCreateChannelDirectory(channel.id, path)
    // The listing is reloaded only after a successful create, for that same path, so the new
    // folder shows up. On failure the old list stays.
    filesStatusState.value = if (!created) {
        context.getString(R.string.channel_files_folder_failed)
    } else {
        channelFilesState.value = onListChannelFiles(channel.id, filesPathState.value)
        context.getString(R.string.channel_files_folder_created)
    }
}
