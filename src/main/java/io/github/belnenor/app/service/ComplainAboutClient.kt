package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

/** Files a complaint about a client (no-op while disconnected); failures are reported. */
internal suspend fun TeamSpeakService.complainAboutClient(clientId: Int, message: String) {
    // Failures are reported rather than thrown, so callers cannot tell success from failure.
    runCatching { sessionMutex.withLock { session?.complainAboutClient(clientId, message) } }
        .onFailure { reportActionError(it) }
}
