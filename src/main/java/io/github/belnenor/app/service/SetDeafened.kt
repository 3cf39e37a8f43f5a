/*
 * Deafening mutes both output and input; undeafening unmutes output only and leaves input as it
 * was.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.setDeafened(deafened: Boolean) {
    sessionMutex.withLock {
        session?.setOutputMuted(deafened)
        if (deafened) session?.setInputMuted(true)
    }
}
