/*
 * Pokes a client with text under sessionMutex, does nothing without a session, and reports
 * failures through reportActionError.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.pokeClient(
    clientId: Int,
    text: String,
) {
    runCatching {
        sessionMutex.withLock {
            session?.pokeClient(clientId, text)
        }
    }.onFailure { reportActionError(it) }
}
