/*
 * Opens the client dialog by storing the chosen participant in shared state. The class wraps that
 * setter as a (Ts3Participant) -> Unit, so it can be passed wherever a participant callback is
 * expected.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Participant

internal class ConnectedContentOpenClientMenu(
    private val contextMenuParticipant: MutableState<Ts3Participant?>,
) : (Ts3Participant) -> Unit {
    override fun invoke(participant: Ts3Participant) {
        connectedContentOpenClientMenu(contextMenuParticipant, participant)
    }
}

/** Opens the client dialog for [participant]. */
internal fun connectedContentOpenClientMenu(contextMenuParticipant: MutableState<Ts3Participant?>, participant: Ts3Participant) {
    contextMenuParticipant.value = participant
}
