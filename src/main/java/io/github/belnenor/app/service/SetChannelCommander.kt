/*
 * Turns channel commander on or off for a client under sessionMutex; any exception is caught and
 * passed to reportActionError.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun setChannelCommander(service: TeamSpeakService, clientId: Int, enabled: Boolean) {
    runCatching {
        service.sessionMutex.withLock {
            service.session?.setClientChannelCommander(clientId, enabled)
        }
    }.onFailure { service.reportActionError(it) }
}
