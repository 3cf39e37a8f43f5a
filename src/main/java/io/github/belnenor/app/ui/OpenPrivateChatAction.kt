package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Participant

/** Open a private chat with [participant]; your own client never opens a private chat. */
private fun OpenPrivateChatAction(
    isOwnClient: Boolean,
    participant: Ts3Participant,
    onOpenPrivateChat: (clientId: Int, nickname: String) -> Unit,
): () -> Unit =
    {
        if (!isOwnClient) onOpenPrivateChat(participant.id, participant.nickname)
    }
