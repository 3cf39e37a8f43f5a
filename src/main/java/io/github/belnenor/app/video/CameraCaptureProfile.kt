package io.github.belnenor.app.video

/**
 * Capture/encode geometry of a camera/screen stream: width, height and frame rate.
 */
data class CameraCaptureProfile(
    val width: Int,
    val height: Int,
    val fps: Int,
)
