/*
 * Packages the musicBotTarget and musicBotStatus states as a plain participant callback; each
 * invocation passes both states plus the given participant to connectedContentOpenMusicBot.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.MusicBotStatus
import io.github.belnenor.protocol.Ts3Participant

private class ConnectedContentOpenMusicBotRef(
    private val musicBotTarget: MutableState<Ts3Participant?>,
    private val musicBotStatus: MutableState<MusicBotStatus?>,
) : (Ts3Participant) -> Unit {
    override fun invoke(
        participant: Ts3Participant,
    ) {
        connectedContentOpenMusicBot(
            musicBotTarget,
            musicBotStatus,
            participant,
        )
    }
}
