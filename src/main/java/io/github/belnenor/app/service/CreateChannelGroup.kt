package io.github.belnenor.app.service

import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

/** Creates a channel group; returns null if it failed. */
suspend fun TeamSpeakService.createChannelGroup(trimmed: String): Int? = runCatching {
    sessionMutex.withLock {
        // Not being connected is raised as an error, reported, then turned into null.
        val client = session ?: error(getString(R.string.error_not_connected))
        client.createChannelGroup(trimmed)
    }
}.onFailure(::reportActionError).getOrNull()
