package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

/** Clears the whisper settings of the current session (no-op while disconnected). */
internal suspend fun TeamSpeakService.clearWhisper() {
    // Holding sessionMutex keeps this from interleaving with a concurrent whisper activation.
    sessionMutex.withLock { session?.clearWhisper() }
}
