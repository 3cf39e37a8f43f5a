/*
 * Applies the encoded badge string under sessionMutex; exceptions are not caught and reach the
 * caller.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun setClientBadges(service: TeamSpeakService, encoded: String) {
    service.sessionMutex.withLock {
        service.session?.setClientBadges(encoded)
    }
}
