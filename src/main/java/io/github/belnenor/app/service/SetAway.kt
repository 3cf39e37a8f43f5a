/*
 * Sets away status and message under sessionMutex; a null session does nothing, and failures go to
 * reportActionError.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun setAway(service: TeamSpeakService, away: Boolean, message: String) {
    runCatching {
        service.sessionMutex.withLock {
            service.session?.setAway(away, message)
        }
    }.onFailure { service.reportActionError(it) }
}
