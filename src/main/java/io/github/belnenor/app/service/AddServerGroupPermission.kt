package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

/** Adds a permission to a server group (no-op while disconnected); failures are reported. */
internal suspend fun TeamSpeakService.addServerGroupPermission(groupId: Int, permissionName: String, value: Int) {
    // runCatching wraps the lock, so the mutex is released before the error is reported.
    runCatching { sessionMutex.withLock { session?.addServerGroupPermission(groupId, permissionName, value) } }
        .onFailure { reportActionError(it) }
}
