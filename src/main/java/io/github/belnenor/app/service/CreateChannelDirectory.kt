package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

/** Creates a directory in a channel's file repository. */
suspend fun TeamSpeakService.createChannelDirectory(channelId: Int, remotePath: String): Boolean =
    sessionMutex.withLock {
        // A missing session gives false; exceptions are not caught here.
        session?.createChannelDirectory(channelId, remotePath, passwordForChannel(channelId)) == true
    }
