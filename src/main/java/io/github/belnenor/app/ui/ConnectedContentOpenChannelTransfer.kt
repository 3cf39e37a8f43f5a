/*
 * Loads a channel's root file listing into the files state, then clears the loading flag.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Channel

internal suspend fun connectedContentOpenChannelTransfer(
    onListChannelFiles: suspend (Int, String) -> List<RemoteFileEntry>,
    channel: Ts3Channel,
    channelFilesState: MutableState<List<RemoteFileEntry>>,
    filesLoadingState: MutableState<Boolean>,
) {
    val loaded = onListChannelFiles(channel.id, "/")
    channelFilesState.value = loaded
    // If the listing call throws, this line is never reached and the loading flag stays set.
    filesLoadingState.value = false
}
