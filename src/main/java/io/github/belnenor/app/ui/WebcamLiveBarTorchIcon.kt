/*
 * Draws the torch toggle icon, picking both the glyph and its accessibility text from the
 * controls' torchOn flag each time it composes.
 */
package io.github.belnenor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FlashlightOff
import androidx.compose.material.icons.outlined.FlashlightOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.belnenor.app.R
import io.github.belnenor.app.video.CameraBroadcastControls

/** Torch toggle icon inside [WebcamLiveBar]; its description names the action a tap performs. */
internal class WebcamLiveBarTorchIcon(
    private val controls: CameraBroadcastControls,
) {
    @Composable
    operator fun invoke() {
        // The glyph shows the current state while the description takes the opposite string: with
        // torchOn true it draws FlashlightOn but reads webcam_torch_off. The tint stays
        // onErrorContainer either way.
        Icon(
            if (controls.torchOn) Icons.Outlined.FlashlightOn else Icons.Outlined.FlashlightOff,
            contentDescription = stringResource(
                if (controls.torchOn) R.string.webcam_torch_off else R.string.webcam_torch_on
            ),
            tint = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}
