/*
 * Sends the trimmed text through the current session in the active chat mode while holding
 * sessionMutex; failures go to reportActionError instead of being thrown.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun sendChatMessage(service: TeamSpeakService, state: ChatUiState, targetId: Int, trimmed: String) {
    runCatching {
        service.sessionMutex.withLock {
            service.session?.sendTextMessage(state.activeMode, targetId, trimmed)
        }
    }.onFailure { service.reportActionError(it) }
}
