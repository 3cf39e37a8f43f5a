package io.github.belnenor.app.service

import io.github.belnenor.app.R
import io.github.belnenor.protocol.MusicBotRequest
import io.github.belnenor.protocol.MusicBotStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Sends a request to a music bot and returns its status, or null if the request failed. */
suspend fun TeamSpeakService.controlMusicBot(request: MusicBotRequest): MusicBotStatus? {
    // A missing session and any session failure both end here, are passed to reportActionError,
    // and become null.
    return runCatching {
        sessionMutex.withLock {
            // The session waits (bounded) for the bot's answer: off the caller's thread.
            withContext(Dispatchers.IO) { session?.controlMusicBot(request) }
                ?: error(getString(R.string.error_not_connected))
        }
    }.onFailure(::reportActionError).getOrNull()
}
