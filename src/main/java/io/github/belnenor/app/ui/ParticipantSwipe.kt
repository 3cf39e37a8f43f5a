/*
 * Classifies one pointer gesture by its summed horizontal travel and, once every pointer is up,
 * fires either a mute toggle or an open action.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import io.github.belnenor.app.service.ParticipantAudioSettings
import io.github.belnenor.protocol.Ts3Participant
import io.github.belnenor.protocol.isMusicBot
import kotlin.math.abs

// A long horizontal drag toggles mute; a nearly stationary press acts as a tap.
internal suspend fun AwaitPointerEventScope.participantSwipe(
    onMutedChange: (String, Boolean) -> Unit,
    key: String,
    settings: ParticipantAudioSettings,
    participant: Ts3Participant,
    onOpenMusicBot: (Ts3Participant) -> Unit,
    onClientContext: (Ts3Participant) -> Unit,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    var totalX = 0f
    do {
        val event = awaitPointerEvent()
        // Only the first change adds to the travel; other pointers still keep the loop running
        // through the pressed check.
        event.changes.firstOrNull()?.let { change ->
            totalX += change.positionChange().x
            // Past 12 px of travel the move counts as a drag and is consumed, so other pointer
            // handlers see it as taken.
            if (abs(totalX) > 12f) {
                change.consume()
            }
        }
    } while (event.changes.any { it.pressed })
    // Example: -95 px toggles mute, 5 px is a tap, and 40 px fires nothing at all.
    when {
        abs(totalX) > 80f -> onMutedChange(key, !settings.muted)
        abs(totalX) <= 12f -> if (participant.isMusicBot) onOpenMusicBot(participant) else onClientContext(participant)
    }
}
