/*
 * Renders the continue button of the screen share info prompt. On click it hands the service
 * state, context, screen capture launcher, stop-broadcast callback and the webcam UI and
 * stop-request flags to launchLiveScreenShare. The class holds no logic of its own beyond that
 * wiring.
 */
package io.github.belnenor.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakServiceState

internal class ScreenShareInfoConfirmButton(
    private val showScreenShareInfo: MutableState<Boolean>,
    private val state: TeamSpeakServiceState,
    private val context: Context,
    private val screenCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val stopVideoBroadcastLatest: State<() -> Unit>,
    private val webcamUiVisible: MutableState<Boolean>,
    private val cameraStopRequested: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The prompt flag is cleared before launchLiveScreenShare runs, so the prompt is dismissed
        // whatever that call does next. The stop callback is passed on as a State rather than a
        // plain lambda, leaving the read of its current value to that function.
        TextButton(
                onClick = {
                    showScreenShareInfo.value = false
                    launchLiveScreenShare(
                        state = state,
                        context = context,
                        screenCaptureLauncher = screenCaptureLauncher,
                        stopVideoBroadcastLatest = stopVideoBroadcastLatest,
                        webcamUiVisible = webcamUiVisible,
                        cameraStopRequested = cameraStopRequested,
                    )
                },
            ) { Text(stringResource(R.string.screen_share_info_continue)) }
    }
}
