/*
 * Builds a tap callback that picks one handler per participant: the music bot screen, a private
 * chat, or the context handler.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Participant
import io.github.belnenor.protocol.isMusicBot

internal fun openBotOrChatAction(
    participant: Ts3Participant,
    onOpenMusicBot: (Ts3Participant) -> Unit,
    isOwnClient: Boolean,
    openPrivateChat: () -> Unit,
    onClientContext: (Ts3Participant) -> Unit,
): () -> Unit =
    {
        when {
            // The bot check comes first, so a bot opens its screen even when it is the own client.
            participant.isMusicBot -> onOpenMusicBot(participant)
            !isOwnClient -> openPrivateChat()
            else -> onClientContext(participant)
        }
    }
