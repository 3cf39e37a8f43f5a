/*
 * Receives a session's status changes, snapshots, voice frames and other events. Only three
 * callbacks must be implemented.
 */
package io.github.belnenor.protocol

/**
 * Only `onStatusChanged`, `onSnapshotChanged` and `onVoiceFrame` lack bodies. Every other callback
 * is an empty default, so implementers override just the events they need.
 */
interface Ts3SessionListener {
    fun onStatusChanged(status: ConnectionStatus)
    fun onSnapshotChanged(snapshot: SessionSnapshot)
    fun onTextMessage(message: ChatMessage) {}
    fun onClientJoined(notification: ClientJoinNotification) {}
    fun onClientLeft(notification: ClientLeaveNotification) {}
    fun onClientMoved(notification: ClientMovedNotification) {}
    fun onClientPoked(notification: ClientPokeNotification) {}
    fun onChannelSubscriptionChanged(channelId: Int, subscribed: Boolean) {}
    fun onVoiceFrame(frame: VoiceFrame)
    fun onMusicBotNotify(params: Map<String, String>) {}
    fun onRtcNotify(command: String, params: Map<String, String>) {}
    fun onWhisperTargetChanged(label: String?) {}
}
