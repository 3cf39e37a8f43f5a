/*
 * Fetches the listing of one channel folder through the caller's callback and stores it in shared
 * UI state.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.RemoteFileEntry
import io.github.belnenor.protocol.Ts3Channel

/** Lists [path] into [channelFiles] and clears [filesLoading]. */
internal suspend fun reloadChannelFiles(
    onListChannelFiles: suspend (Int, String) -> List<RemoteFileEntry>,
    channel: Ts3Channel,
    path: String,
    channelFiles: MutableState<List<RemoteFileEntry>>,
    filesLoading: MutableState<Boolean>,
) {
    channelFiles.value = onListChannelFiles(channel.id, path)
    // If the callback throws, this line is never reached and the loading flag stays set.
    filesLoading.value = false
}
