package io.github.belnenor.app.service

import io.github.belnenor.protocol.RemoteFileEntry
import kotlinx.coroutines.sync.withLock

/**
 * Lista los ficheros de `path` en el canal `channelId`, usando la contraseña guardada del canal.
 */
suspend fun TeamSpeakService.listChannelFiles(channelId: Int, path: String): List<RemoteFileEntry> =
    sessionMutex.withLock { session?.listChannelFiles(channelId, path, channelPassword = passwordForChannel(channelId)) }
        ?: emptyList()
