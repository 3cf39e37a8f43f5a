/*
 * Wraps one CameraQuality so callers can invoke it as a composable showing cameraQualityLabel of
 * its id.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.github.belnenor.app.video.CameraQuality

internal class WebcamQualityItemLabel(
    private val quality: CameraQuality,
) {
    @Composable
    operator fun invoke() {
        Text(cameraQualityLabel(quality.id))
    }
}
