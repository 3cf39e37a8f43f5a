/*
 * Puts a client into a channel group for one channel under sessionMutex; a null session skips the
 * call, and failures go to reportActionError.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun setClientChannelGroup(service: TeamSpeakService, clientId: Int, channelId: Int, channelGroupId: Int) {
    runCatching {
        service.sessionMutex.withLock {
            service.session?.setClientChannelGroup(clientId, channelId, channelGroupId)
        }
    }.onFailure { service.reportActionError(it) }
}
