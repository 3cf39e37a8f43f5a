/*
 * Wraps the shared contextMenuParticipant state as a participant callback; each call forwards that
 * state and the given participant to connectedContentOpenClientMenu.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Participant

private class ConnectedContentOpenClientMenuRef(
    private val contextMenuParticipant: MutableState<Ts3Participant?>,
) : (Ts3Participant) -> Unit {
    override fun invoke(
        participant: Ts3Participant,
    ) {
        connectedContentOpenClientMenu(contextMenuParticipant, participant)
    }
}
