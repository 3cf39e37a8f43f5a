/*
 * Loads a music bot's status for a participant, then requests it again every five seconds until
 * another participant, or none, is the selected bot. Each request reuses the bot id from the
 * latest status.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.MusicBotAction
import io.github.belnenor.protocol.MusicBotRequest
import io.github.belnenor.protocol.MusicBotStatus
import io.github.belnenor.protocol.Ts3Participant
import kotlinx.coroutines.delay

internal suspend fun musicBotPolling(
    onControlMusicBot: suspend (MusicBotRequest) -> MusicBotStatus?,
    participant: Ts3Participant,
    musicBotLoading: MutableState<Boolean>,
    musicBotStatus: MutableState<MusicBotStatus?>,
    musicBotTarget: MutableState<Ts3Participant?>,
) {
    // Only this first load raises the loading flag, and later polls update the status without it.
    musicBotLoading.value = true
    val initialRequest = musicBotLoadRequest(musicBotStatus, participant)
    musicBotStatus.value = onControlMusicBot(initialRequest)
    musicBotLoading.value = false
    // The selection is checked only after each five-second wait, so a change stops polling at the
    // next check rather than at once.
    delay(5000)
    // Keep refreshing every 5 seconds while this participant is still the selected bot
    while (musicBotTarget.value?.id == participant.id) {
        val pollRequest = musicBotLoadRequest(musicBotStatus, participant)
        // A null status here makes the next request send bot id 0.
        musicBotStatus.value = onControlMusicBot(pollRequest)
        delay(5000)
    }
}

/** A LOAD request for [participant], naming the bot id once a status has given one. */
internal fun musicBotLoadRequest(status: MutableState<MusicBotStatus?>, participant: Ts3Participant): MusicBotRequest =
    MusicBotRequest(
        MusicBotAction.LOAD,
        clientId = participant.id,
        uniqueId = participant.uniqueIdentifier,
        nickname = participant.nickname,
        botId = status.value?.botId ?: 0,
    )
