package io.github.belnenor.app.video

/**
 * User-visible camera controls for an active broadcast. Defaults apply
 * before a lifecycle has started or when the device advertises no camera.
 */
data class CameraBroadcastControls(
    val frontFacing: Boolean = true,
    val canSwitch: Boolean = false,
    val torchSupported: Boolean = false,
    val torchOn: Boolean = false,
    /** User-facing quality id (see [CameraQuality]). */
    val qualityId: String = CameraQuality.AUTO.id,
    /** User-facing bitrate id (see [CameraBitrate]). */
    val bitrateId: String = CameraBitrate.AUTO.id,
    /** Capture WxH while broadcasting; 0 when idle. */
    val captureWidth: Int = 0,
    val captureHeight: Int = 0,
    /** Encoder max bitrate in kbit/s while broadcasting; 0 when idle. */
    val maxKbps: Int = 0,
)
