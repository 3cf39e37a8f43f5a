/*
 * Renders a text button whose click sets the shared showCameraPermissionInfo flag to false; the
 * label comes from string resources, and it changes nothing else.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal class CameraPermissionCancelButton(
    private val showCameraPermissionInfo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
                onClick = { showCameraPermissionInfo.value = false },
            ) { Text(stringResource(R.string.webcam_permission_cancel)) }
    }
}
