package io.github.belnenor.app.service

import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

/**
 * Every failure, including a missing session, is reported and yields false instead of throwing.
 */
suspend fun TeamSpeakService.uploadAvatar(data: ByteArray): Boolean =
    runCatching {
        // The session is only read under the lock; the upload itself runs outside of it.
        val client = sessionMutex.withLock { session } ?: error(getString(R.string.error_not_connected))
        client.uploadAvatar(data)
    }.onFailure { reportActionError(it) }.getOrDefault(false)
