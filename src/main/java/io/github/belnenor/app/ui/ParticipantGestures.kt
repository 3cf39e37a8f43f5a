/*
 * Installs a participant row's pointer handling by running the swipe-or-tap detector once per
 * gesture, so each press ends in at most one mute toggle or open action.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.belnenor.app.service.ParticipantAudioSettings
import io.github.belnenor.protocol.Ts3Participant

internal suspend fun PointerInputScope.participantGestures(
    onMutedChange: (key: String, muted: Boolean) -> Unit,
    key: String,
    settings: ParticipantAudioSettings,
    participant: Ts3Participant,
    onOpenMusicBot: (Ts3Participant) -> Unit,
    onClientContext: (Ts3Participant) -> Unit,
) {
    // awaitEachGesture waits for all pointers to lift before restarting the block, so one gesture
    // never overlaps the next.
    awaitEachGesture {
        participantSwipe(onMutedChange, key, settings, participant, onOpenMusicBot, onClientContext)
    }
}
