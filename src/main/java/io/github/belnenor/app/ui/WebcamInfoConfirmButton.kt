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

/**
 * Confirm button of the webcam info dialog. It forwards the permission launcher and the UI states
 * to launchLiveWebcam.
 */
internal class WebcamInfoConfirmButton(
    private val showWebcamInfoDelegate: MutableState<Boolean>,
    private val state: TeamSpeakServiceState,
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val webcamUiVisibleDelegate: MutableState<Boolean>,
    private val cameraStopRequestedDelegate: MutableState<Boolean>,
    private val stopVideoBroadcastLatestDelegate: State<() -> Unit>,
    private val startCameraShareLatestDelegate: State<() -> Unit>,
) {
    @Composable
    operator fun invoke() {
        // The dialog is hidden before launchLiveWebcam runs. The start and stop callbacks are
        // passed as State, so the latest lambdas are read when they are used.
        TextButton(
                onClick = {
                    showWebcamInfoDelegate.value = false
                    launchLiveWebcam(
                        state = state,
                        context = context,
                        cameraPermissionLauncher = cameraPermissionLauncher,
                        webcamUiVisible = webcamUiVisibleDelegate,
                        cameraStopRequested = cameraStopRequestedDelegate,
                        stopVideoBroadcastLatest = stopVideoBroadcastLatestDelegate,
                        startCameraShareLatest = startCameraShareLatestDelegate,
                    )
                },
            ) { Text(stringResource(R.string.webcam_info_continue)) }
    }
}
