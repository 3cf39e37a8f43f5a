/*
 * Shows the camera permission explanation text, switching to the blocked message while the shared
 * cameraPermissionBlocked flag is true; because the flag is read during composition, changing it
 * re-renders the text.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal class CameraPermissionMessage(
    private val cameraPermissionBlocked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Text(
                stringResource(
                    if (cameraPermissionBlocked.value) R.string.webcam_permission_blocked_message
                    else R.string.webcam_permission_message,
                ),
            )
    }
}
