package io.github.belnenor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.app.video.CameraBitrate
import io.github.belnenor.app.video.CameraQuality

/**
 * The when is exhaustive over CameraQuality, so a new constant will not compile until it is given
 * a label here.
 */
@Composable
fun cameraQualityLabel(id: String): String =
    when (CameraQuality.fromId(id)) {
        CameraQuality.SD -> stringResource(R.string.webcam_quality_480p)
        CameraQuality.HD -> stringResource(R.string.webcam_quality_720p)
        CameraQuality.FHD -> stringResource(R.string.webcam_quality_1080p)
        CameraQuality.AUTO -> stringResource(R.string.webcam_quality_auto)
    }

/**
 * Exhaustive over CameraBitrate; a new constant needs a label here too.
 */
@Composable
fun cameraBitrateLabel(id: String): String =
    when (CameraBitrate.fromId(id)) {
        CameraBitrate.LOW -> stringResource(R.string.webcam_bitrate_low)
        CameraBitrate.MEDIUM -> stringResource(R.string.webcam_bitrate_medium)
        CameraBitrate.HIGH -> stringResource(R.string.webcam_bitrate_high)
        CameraBitrate.AUTO -> stringResource(R.string.webcam_bitrate_auto)
    }
