package io.github.belnenor.app.video

/**
 * Remote video stream identified by its [broadcastId] and the client it comes from.
 */
data class RemoteVideoStream(
    val broadcastId: Int,
    val sourceClientId: Int,
    /** Wire value: `1` = screen, `0` = camera */
    val type: String = RtcCommands.VIDEO_BROADCAST_TYPE_CAMERA,
) {
    val isScreen: Boolean
        get() = type == RtcCommands.VIDEO_BROADCAST_TYPE_SCREEN
}
