package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun sendChatMessage(service: TeamSpeakService, state: ChatUiState, targetId: Int, trimmed: String) {
    // Any failure is dropped silently; reportActionError is never called here.
    runCatching {
        service.sessionMutex.withLock {
            service.session?.sendTextMessage(state.activeMode, targetId, trimmed)
        }
    }
}
