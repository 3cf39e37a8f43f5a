package io.github.belnenor.app.service

import io.github.belnenor.app.whisper.WhisperList
import kotlinx.coroutines.sync.withLock

/** Applies the whisper list [list] to the current session (no-op while disconnected). */
internal suspend fun TeamSpeakService.activateWhisperList(list: WhisperList) {
    // Errors are not caught here and propagate to the caller.
    sessionMutex.withLock { session?.setWhisperFromSpec(list.toSpec(), list.name) }
}
