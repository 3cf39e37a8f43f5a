package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

/**
 * Sets the session's whisper target to the given channel.
 */
internal suspend fun TeamSpeakService.setWhisperToChannel(channelId: Int, channelName: String) {
    // Holding sessionMutex orders this with other session changes; no session, no-op.
    sessionMutex.withLock { session?.setWhisperToChannel(channelId, channelName) }
}
