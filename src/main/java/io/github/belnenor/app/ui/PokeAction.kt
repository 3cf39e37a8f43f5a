/*
 * Builds a callback that closes the open menu before passing the participant to the poke handler.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Participant

internal fun pokeAction(
    onPoke: (Ts3Participant) -> Unit,
    participant: Ts3Participant,
    menuOpenForKey: MutableState<String?>,
): () -> Unit =
    {
        menuOpenForKey.value = null
        onPoke(participant)
    }
