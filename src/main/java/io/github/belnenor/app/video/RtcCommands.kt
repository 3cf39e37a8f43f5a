/*
 * Holds the wire names of the RTC signaling, broadcast and notification commands, and default
 * bitrate and keyframe values as strings ready for parameter maps. It also holds the two broadcast
 * type values and a parser for broadcast ids.
 */
package io.github.belnenor.app.video

/**
 * Command names for RTC signaling and video broadcasts.
 */
object RtcCommands {
    const val RTC_SESSION_DESCRIBE = "rtcsessiondescribe"
    const val RTC_SESSION_RESET = "rtcsessionreset"
    const val RTC_ICE_CANDIDATE = "rtcicecandidate"

    const val BROADCAST_VIDEO = "broadcastvideo"
    const val BROADCAST_VIDEO_CONFIGURE = "broadcastvideoconfigure"
    const val BROADCAST_VIDEO_JOIN = "broadcastvideojoin"
    const val BROADCAST_VIDEO_LEAVE = "broadcastvideoleave"

    const val NOTIFY_RTC_STREAM_STATE = "notifyrtcstreamstate"

    const val NOTIFY_RTC_STREAM_ASSIGNMENT = "notifyrtcstreamassignment"

    const val NOTIFY_RTC_SESSION_DESCRIPTION = "notifyrtcsessiondescription"

    const val NOTIFY_RTC_ICE_CANDIDATE = "notifyrtcicecandidate"

    const val NOTIFY_BROADCAST_VIDEO = "notifybroadcastvideo"
    const val NOTIFY_BROADCAST_VIDEO_CONFIG = "notifybroadcastvideoconfig"

    const val NOTIFY_STREAM_INFO = "notifystreaminfo"
    const val NOTIFY_STREAM_JOINED = "notifystreamjoined"
    const val NOTIFY_STREAM_LEFT = "notifystreamleft"

    const val REQUEST_STREAM_INFO = "requeststreaminfo"

    /**
     * Bitrate and keyframe values are strings because the parameter maps they are placed in hold
     * only strings.
     */
    const val DEFAULT_MAX_KBPS = "2500"

    const val CAMERA_MAX_KBPS = "2500"

    const val DEFAULT_KEYFRAME_INTERVAL = "2"

    const val VIDEO_BROADCAST_TYPE_CAMERA = "0"
    const val VIDEO_BROADCAST_TYPE_SCREEN = "1"
}

/** Parses a strictly positive broadcast id; returns null otherwise. */
fun parseBroadcastId(raw: String?): Int? {
    // A null or whitespace-only input becomes empty and returns null before any parsing, and
    // surrounding spaces are trimmed, so " 12 " yields 12.
    val trimmed = raw?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    val value = trimmed.toIntOrNull() ?: return null
    // Zero and negatives are rejected, so "0" and "-3" give null, as does a value outside Int
    // range, since toIntOrNull fails on it.
    return value.takeIf { it > 0 }
}
