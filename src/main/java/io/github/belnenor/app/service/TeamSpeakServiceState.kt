package io.github.belnenor.app.service

import io.github.belnenor.protocol.Ts3Participant

/**
 * Participants with a blank unique identifier are keyed by session id instead.
 */
internal fun Ts3Participant.audioControlKey(): String =
    uniqueIdentifier.trim().ifEmpty { "session:$id" }
