/*
 * Calls the session's kickClientFromChannel under sessionMutex with a null reason sent as empty;
 * with no session, nothing is sent and no error is reported.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

suspend fun TeamSpeakService.kickClientFromChannel(clientId: Int, reason: String?) {
    runCatching {
        sessionMutex.withLock { session?.kickClientFromChannel(clientId, reason.orEmpty()) }
    }.onFailure { err -> reportActionError(err) }
}
