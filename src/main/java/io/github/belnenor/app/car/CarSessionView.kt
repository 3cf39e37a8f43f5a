/*
 * Builds a flat view of the live service state for the car screens. The `from` factory reads the
 * snapshot, status and microphone fields once. `connected` and `showPushToTalk` are worked out
 * again from `phase` and `microphoneMode` on each access.
 */
package io.github.belnenor.app.car

import io.github.belnenor.app.service.MicrophoneMode
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.Ts3Channel

/**
 * Immutable, render-ready projection of the live [TeamSpeakServiceState] for the car UI.
 */
data class CarSessionView(
    val phase: ConnectionPhase,
    val serverName: String,
    val serverHost: String?,
    val serverPort: Int?,
    val channelName: String,
    val currentChannelId: Int?,
    val channels: List<Ts3Channel>,
    val onlineCount: Int,
    val microphoneMode: MicrophoneMode,
    val microphoneMuted: Boolean,
    val isTransmitting: Boolean,
    val statusDetail: String?,
) {
    val connected: Boolean
        get() = phase == ConnectionPhase.CONNECTED

    /**
     * True only when connected and in PUSH_TO_TALK mode, so a push-to-talk mode while still
     * connecting gives false.
     */
    val showPushToTalk: Boolean
        get() = connected && microphoneMode == MicrophoneMode.PUSH_TO_TALK

    companion object {
        fun from(state: TeamSpeakServiceState): CarSessionView {
            // Looks up the current channel by id in the snapshot's channel list; a null id or an
            // id not in the list yields null, and `channelName` then becomes empty.
            val currentChannel = state.snapshot.currentChannelId
                ?.let { id -> state.snapshot.channels.firstOrNull { it.id == id } }
            // A blank snapshot server name falls back to `serverLabel`, or to an empty string when
            // that is null; `onlineCount` is the size of the participant list.
            return CarSessionView(
                phase = state.status.phase,
                serverName = state.snapshot.serverName.ifBlank { state.serverLabel.orEmpty() },
                serverHost = state.voiceHost,
                serverPort = state.voicePort,
                channelName = currentChannel?.name.orEmpty(),
                currentChannelId = state.snapshot.currentChannelId,
                channels = state.snapshot.channels,
                onlineCount = state.snapshot.participants.size,
                microphoneMode = state.microphoneMode,
                microphoneMuted = state.microphoneMuted,
                isTransmitting = state.isTransmitting,
                statusDetail = state.status.detail,
            )
        }
    }
}
