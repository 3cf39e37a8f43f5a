/*
 * Lists a channel's remote files at a path via the bound service, always returning a list.
 */
package io.github.belnenor.app

import io.github.belnenor.protocol.RemoteFileEntry

internal suspend fun MainActivity.listChannelFiles(cid: Int, path: String): List<RemoteFileEntry> {
    val binder = serviceBinder ?: return emptyList()
    // A null from the service becomes an empty list, which looks the same as an empty folder.
    return binder.listChannelFiles(cid, path) ?: emptyList()
}
