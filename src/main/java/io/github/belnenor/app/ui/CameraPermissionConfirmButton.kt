/*
 * Renders the confirm button of the camera permission prompt, with label and click action both
 * chosen by the shared cameraPermissionBlocked flag. A click always clears
 * showCameraPermissionInfo first. It then either opens the app permission settings or launches the
 * camera permission request through the caller's launcher.
 */
package io.github.belnenor.app.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal class CameraPermissionConfirmButton(
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showCameraPermissionInfo: MutableState<Boolean>,
    private val cameraPermissionBlocked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
                onClick = {
                    showCameraPermissionInfo.value = false
                    // A blocked permission can only be granted from the system settings
                    if (cameraPermissionBlocked.value) {
                        context.openAppPermissionSettings()
                    } else {
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                },
            ) {
                // The flag is read during composition, so flipping it recomposes the button and
                // keeps the label matched to the branch a click will take.
                Text(
                    stringResource(
                        if (cameraPermissionBlocked.value) R.string.webcam_permission_open_settings
                        else R.string.webcam_permission_retry,
                    ),
                )
            }
    }
}
