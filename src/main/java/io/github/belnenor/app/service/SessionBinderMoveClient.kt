/*
 * Moves a client to a channel under sessionMutex, does nothing without a session, and passes any
 * failure to reportActionError.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.moveClient(
    clientId: Int,
    channelId: Int,
    password: String?,
) {
    runCatching {
        sessionMutex.withLock {
            session?.moveClient(clientId, channelId, password)
        }
    }.onFailure { reportActionError(it) }
}
