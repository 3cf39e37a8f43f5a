/*
 * Turns on talk power for one client under sessionMutex.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

/** Udělí klientovi talk power pod sessionMutex. */
class GrantTalkPowerAction(
    private val service: TeamSpeakService,
    private val clientId: Int,
) {
    suspend operator fun invoke() {
        with(service) {
            runCatching {
                sessionMutex.withLock {
                    // With no session the call is skipped and nothing is reported; only thrown
                    // errors go to reportActionError.
                    session?.setClientTalker(clientId, true)
                }
            }.onFailure { reportActionError(it) }
        }
    }
}
