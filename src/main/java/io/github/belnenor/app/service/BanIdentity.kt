package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

/** Bans an arbitrary identity (no-op while disconnected). Returns false if the ban failed. */
internal suspend fun TeamSpeakService.banIdentity(
    uniqueId: String,
    ip: String,
    name: String,
    reason: String,
    durationSeconds: Int,
): Boolean = runCatching {
    sessionMutex.withLock { session?.banIdentity(uniqueId, ip, name, reason, durationSeconds) }
    // A null session still returns true, so false means only that an exception was thrown.
    true
}.onFailure { reportActionError(it) }.getOrDefault(false)
