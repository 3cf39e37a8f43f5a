package io.github.belnenor.app.service

import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

/** Creates a server channel (temporary or permanent); returns null if it failed. */
suspend fun TeamSpeakService.createChannel(
    name: String,
    parentId: Int,
    password: String,
    topic: String,
    permanent: Boolean,
): Int? = runCatching {
    sessionMutex.withLock {
        // A missing session is raised as an error so it goes through reportActionError before null
        // is returned.
        val client = session ?: error(getString(R.string.error_not_connected))
        client.createChannel(name, parentId, password, topic, permanent)
    }
}.onFailure(::reportActionError).getOrNull()
