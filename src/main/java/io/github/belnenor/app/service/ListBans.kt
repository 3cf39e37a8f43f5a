/*
 * Fetches the ban list under sessionMutex; a missing session yields an empty list, and a failed
 * call is reported and also yields an empty list.
 */
package io.github.belnenor.app.service

import io.github.belnenor.protocol.Ts3Ban
import kotlinx.coroutines.sync.withLock

suspend fun TeamSpeakService.listBans(): List<Ts3Ban> = runCatching {
    sessionMutex.withLock { session?.listBans() ?: emptyList() }
}.onFailure { err -> reportActionError(err) }.getOrDefault(emptyList())
