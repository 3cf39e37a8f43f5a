/*
 * Opens the music bot dialog by storing the target participant. The class adapts this to a
 * participant callback that holds both states.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.MusicBotStatus
import io.github.belnenor.protocol.Ts3Participant

internal class ConnectedContentOpenMusicBot(
    private val musicBotTarget: MutableState<Ts3Participant?>,
    private val musicBotStatus: MutableState<MusicBotStatus?>,
) : (Ts3Participant) -> Unit {
    override fun invoke(participant: Ts3Participant) {
        connectedContentOpenMusicBot(musicBotTarget, musicBotStatus, participant)
    }
}

/** Opens the music bot dialog for [participant]; the previous bot's status is dropped. */
internal fun connectedContentOpenMusicBot(
    musicBotTarget: MutableState<Ts3Participant?>,
    musicBotStatus: MutableState<MusicBotStatus?>,
    participant: Ts3Participant,
) {
    // Clearing the status first means that once the new target is set, the previous bot's status
    // is already gone.
    musicBotStatus.value = null
    musicBotTarget.value = participant
}
