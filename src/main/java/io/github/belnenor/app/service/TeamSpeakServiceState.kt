package io.github.belnenor.app.service

import io.github.belnenor.app.video.CameraBroadcastControls
import io.github.belnenor.app.video.RemoteVideoStream
import io.github.belnenor.app.video.VideoBroadcastKind
import io.github.belnenor.audio.opus.AudioRoutingState
import io.github.belnenor.protocol.ClientPokeNotification
import io.github.belnenor.protocol.ConnectionStatus
import io.github.belnenor.protocol.SessionSnapshot
import io.github.belnenor.protocol.Ts3Participant
import org.webrtc.VideoTrack

/** Everything the UI, the car screen and the widget show of the voice session. */
data class TeamSpeakServiceState(
    val status: ConnectionStatus = ConnectionStatus(),
    val snapshot: SessionSnapshot = SessionSnapshot(),
    val serverLabel: String? = null,
    val voiceHost: String? = null,
    val voicePort: Int? = null,
    val chat: ChatUiState = ChatUiState(),
    val microphoneMode: MicrophoneMode = MicrophoneMode.PUSH_TO_TALK,
    val microphoneMuted: Boolean = false,
    val deafened: Boolean = false,
    val isTransmitting: Boolean = false,
    val microphoneLevel: Float = 0f,
    val microphoneError: String? = null,
    val audioRouting: AudioRoutingState = AudioRoutingState(),
    /** The server's error text for the last failed action. */
    val channelError: String? = null,
    val lastRecordingError: String? = null,
    val lastRecordingPath: String? = null,
    val recordingActive: Boolean = false,
    val awayActive: Boolean = false,
    val activeWhisperLabel: String? = null,
    /** The last poke received, until the user dismisses it. */
    val incomingPoke: ClientPokeNotification? = null,
    val remoteIcons: Map<Long, ByteArray> = emptyMap(),
    val remoteAvatars: Map<String, ByteArray> = emptyMap(),
    val remoteBadgeImages: Map<String, ByteArray> = emptyMap(),
    val remoteVideoStreams: List<RemoteVideoStream> = emptyList(),
    val watchingBroadcastId: Int = 0,
    val videoWatchError: String? = null,
    /** The own camera or screen broadcast while it runs, its camera controls and the outgoing track. */
    val videoBroadcastKind: VideoBroadcastKind? = null,
    val cameraControls: CameraBroadcastControls = CameraBroadcastControls(),
    val localVideoTrack: VideoTrack? = null,
    /** The watched stream's track once it arrives. */
    val remoteVideoTrack: VideoTrack? = null,
    val switchingChannelId: Int? = null,
    val connectionQuality: ConnectionQualityState = ConnectionQualityState(),
    val participantAudioSettings: Map<String, ParticipantAudioSettings> = emptyMap(),
    val backgroundListenLabels: List<String> = emptyList(),
    /** Set while the tree shown is the one kept from before a reconnect. */
    val channelTreeCachedAtMs: Long? = null,
    val channelFileTransferProgress: Float? = null,
    val channelFileRecoveryMessage: String? = null,
)

/**
 * Participants with a blank unique identifier are keyed by session id instead.
 */
internal fun Ts3Participant.audioControlKey(): String =
    uniqueIdentifier.trim().ifEmpty { "session:$id" }
