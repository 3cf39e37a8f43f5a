/*
 * Mutes or unmutes input under the session lock and does nothing without a session.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.setMicrophoneMuted(muted: Boolean) {
    sessionMutex.withLock { session?.setInputMuted(muted) }
}
