package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

/**
 * Sets the session's whisper target to the given client.
 */
internal suspend fun TeamSpeakService.setWhisperToClient(clientId: Int, nickname: String) {
    // A null session makes this a no-op; the target is discarded.
    sessionMutex.withLock { session?.setWhisperToClient(clientId, nickname) }
}
