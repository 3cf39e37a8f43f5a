/*
 * Builds the string parameter maps sent with the video broadcast commands: announcing a stream by
 * SSRC, reconfiguring, joining or leaving one by broadcast id, and withdrawing an announcement by
 * type. Every type value goes through normalizeBroadcastType, while bitrate strings are passed
 * through unchanged.
 */
package io.github.belnenor.app.video

import io.github.belnenor.protocol.BroadcastVideoParams

/**
 * Parameter maps for RTC command dispatch.
 * Sanitization is delegated to [BroadcastVideoParams].
 */
object RtcBroadcastParams {
    fun sanitize(command: String, params: Map<String, String>): Map<String, String> =
        BroadcastVideoParams.sanitize(command, params)

    fun announce(ssrc: Long, type: String, maxKbps: String): Map<String, String> =
        mapOf(
            "ssrc" to ssrc.toString(),
            "type" to normalizeBroadcastType(type),
            "broadcast_bitrate_max" to maxKbps,
            "broadcast_keyframe_interval" to RtcCommands.DEFAULT_KEYFRAME_INTERVAL,
        )

    fun configure(bid: Int, maxKbps: String): Map<String, String> =
        mapOf(
            "bid" to bid.toString(),
            "broadcast_bitrate_max" to maxKbps,
            "broadcast_keyframe_interval" to RtcCommands.DEFAULT_KEYFRAME_INTERVAL,
        )

    fun leave(bid: Int): Map<String, String> = mapOf("bid" to bid.toString())

    fun join(bid: Int): Map<String, String> = mapOf("bid" to bid.toString())

    /**
     * The withdrawal names the stream only by type, so the ssrc field is filled with the fixed
     * string "0" rather than a real SSRC.
     */
    fun stopAnnounce(type: String): Map<String, String> =
        mapOf(
            "type" to normalizeBroadcastType(type),
            "ssrc" to "0",
        )

    /**
     * Any value other than the screen type, including an empty or unknown string, maps to the
     * camera type; for example "1" stays "1" while "2" becomes the camera value.
     */
    fun normalizeBroadcastType(raw: String): String = when (raw) {
        RtcCommands.VIDEO_BROADCAST_TYPE_SCREEN -> RtcCommands.VIDEO_BROADCAST_TYPE_SCREEN
        else -> RtcCommands.VIDEO_BROADCAST_TYPE_CAMERA
    }
}
