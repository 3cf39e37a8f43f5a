/*
 * Builds a callback that first closes the open menu, then hands the participant to the context
 * handler.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3Participant

internal fun clientContextAction(
    menuOpenForKey: MutableState<String?>,
    onClientContext: (Ts3Participant) -> Unit,
    participant: Ts3Participant,
): () -> Unit =
    {
        menuOpenForKey.value = null
        onClientContext(participant)
    }
