package io.github.belnenor.app.ui

import io.github.belnenor.protocol.RemoteFileEntry

/**
 * Lists no remote file entries for any channel and path, returning an empty list.
 */
suspend fun mainScreenRemoteFiles(channelId: Int, path: String): List<RemoteFileEntry> =
    emptyList()
