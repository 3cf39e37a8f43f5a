/*
 * Renders the continue button of the webcam info prompt. On click it forwards the service state,
 * context, camera permission launcher, the webcam UI and stop-request flags and the stop and start
 * callbacks to launchLiveWebcam. The class only carries these caller-owned values into that one
 * call.
 */
package io.github.belnenor.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakServiceState

internal class WebcamInfoConfirmButton(
    private val showWebcamInfo: MutableState<Boolean>,
    private val state: TeamSpeakServiceState,
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val webcamUiVisible: MutableState<Boolean>,
    private val cameraStopRequested: MutableState<Boolean>,
    private val stopVideoBroadcastLatest: State<() -> Unit>,
    private val startCameraShareLatest: State<() -> Unit>,
) {
    @Composable
    operator fun invoke() {
        // The prompt flag is cleared before launchLiveWebcam runs, so the prompt is dismissed
        // whatever that call goes on to do. Both callbacks travel as State objects, so reading
        // their current lambdas is left to launchLiveWebcam rather than fixed here.
        TextButton(
                onClick = {
                    showWebcamInfo.value = false
                    launchLiveWebcam(
                        state = state,
                        context = context,
                        cameraPermissionLauncher = cameraPermissionLauncher,
                        webcamUiVisible = webcamUiVisible,
                        cameraStopRequested = cameraStopRequested,
                        stopVideoBroadcastLatest = stopVideoBroadcastLatest,
                        startCameraShareLatest = startCameraShareLatest,
                    )
                },
            ) { Text(stringResource(R.string.webcam_info_continue)) }
    }
}
