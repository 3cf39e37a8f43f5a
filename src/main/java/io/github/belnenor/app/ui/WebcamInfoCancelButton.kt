/*
 * Renders the cancel button of the webcam info prompt; a click sets the shared showWebcamInfo flag
 * to false and starts no camera work or permission request.
 */
package io.github.belnenor.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R

internal class WebcamInfoCancelButton(
    private val showWebcamInfo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
                onClick = { showWebcamInfo.value = false },
            ) { Text(stringResource(R.string.webcam_info_cancel)) }
    }
}
