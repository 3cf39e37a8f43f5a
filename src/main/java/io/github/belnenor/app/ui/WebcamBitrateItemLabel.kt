/*
 * Wraps one CameraBitrate so callers can invoke it as a composable showing cameraBitrateLabel of
 * its id.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.github.belnenor.app.video.CameraBitrate

internal class WebcamBitrateItemLabel(
    private val bitrate: CameraBitrate,
) {
    @Composable
    operator fun invoke() {
        Text(cameraBitrateLabel(bitrate.id))
    }
}
