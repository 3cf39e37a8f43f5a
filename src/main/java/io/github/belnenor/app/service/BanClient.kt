package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

/** Bans a client (no-op while disconnected); failures are reported. */
internal suspend fun TeamSpeakService.banClient(clientId: Int, reason: String, durationSeconds: Int) {
    // With no session the ban is skipped silently, so only thrown errors get reported.
    runCatching { sessionMutex.withLock { session?.banClient(clientId, reason, durationSeconds) } }
        .onFailure { reportActionError(it) }
}
