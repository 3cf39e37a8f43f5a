/*
 * Calls the session's kickClient under sessionMutex with a null reason sent as empty, and passes
 * any failure to reportActionError.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

suspend fun TeamSpeakService.kickClient(clientId: Int, reason: String?) {
    runCatching {
        sessionMutex.withLock { session?.kickClient(clientId, reason.orEmpty()) }
    }.onFailure { err -> reportActionError(err) }
}
