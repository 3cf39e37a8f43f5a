package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.MusicBotStatus
import io.github.belnenor.protocol.Ts3Participant

/**
 * Participant callback object forwarding both held states to connectedContentOpenMusicBot as one
 * function value.
 */
private class ConnectedContentOpenMusicBot(
    private val musicBotTarget: MutableState<Ts3Participant?>,
    private val musicBotStatus: MutableState<MusicBotStatus?>,
) : (Ts3Participant) -> Unit {
    override fun invoke(participant: Ts3Participant) {
        connectedContentOpenMusicBot(musicBotTarget, musicBotStatus, participant)
    }
}
