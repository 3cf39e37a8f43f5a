/*
 * Routes a tap on a participant. Music bots open through onOpenMusicBot and nothing else happens;
 * any other participant opens a private chat, unless it is the user's own client.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.protocol.Ts3Participant
import io.github.belnenor.protocol.isMusicBot

internal class ChannelRowOpenParticipant(
  private val participant: Ts3Participant,
  private val onOpenMusicBot: (Ts3Participant) -> Unit,
  private val state: TeamSpeakServiceState,
  private val onOpenPrivateChat: (Int, String) -> Unit,
) : () -> Unit {
  override fun invoke() {
    // The early return keeps a music bot from also opening a private chat.
    if (participant.isMusicBot) {
      onOpenMusicBot(participant)
      return
    }
    // No private chat with oneself
    val ownClientId = state.snapshot.ownClientId
    // With no known own id (null), any participant gets a chat; with own id 5, a tap on
    // participant 5 does nothing.
    if (ownClientId == null || participant.id != ownClientId) {
      onOpenPrivateChat(participant.id, participant.nickname)
    }
  }
}
