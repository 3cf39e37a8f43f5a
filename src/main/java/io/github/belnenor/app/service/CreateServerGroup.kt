package io.github.belnenor.app.service

import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

/** Creates a server group; returns null if it failed. */
suspend fun TeamSpeakService.createServerGroup(trimmed: String): Int? = runCatching {
    // The lock is held for the whole call, so other sessionMutex holders wait.
    sessionMutex.withLock {
        val client = session ?: error(getString(R.string.error_not_connected))
        client.createServerGroup(trimmed)
    }
}.onFailure(::reportActionError).getOrNull()
