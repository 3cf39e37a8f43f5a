/*
 * Builds a callback that hands the participant to the context handler without touching menu state.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3Participant

internal fun openClientContextAction(
    onClientContext: (Ts3Participant) -> Unit,
    participant: Ts3Participant,
): () -> Unit = { onClientContext(participant) }
