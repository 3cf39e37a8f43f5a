package io.github.belnenor.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.video.VideoBroadcastKind

/**
 * After the webcam info dialog: without the camera permission it is asked for (the launcher's
 * result goes on from there); with it, a running screen share ends and the camera starts.
 */
internal fun launchLiveWebcam(
    state: TeamSpeakServiceState,
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    webcamUiVisible: MutableState<Boolean>,
    cameraStopRequested: MutableState<Boolean>,
    stopVideoBroadcastLatest: State<() -> Unit>,
    startCameraShareLatest: State<() -> Unit>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    if (state.videoBroadcastKind == VideoBroadcastKind.SCREEN) stopVideoBroadcastLatest.value()
    cameraStopRequested.value = false
    webcamUiVisible.value = true
    startCameraShareLatest.value()
}

/**
 * After the screen share info dialog: a running camera broadcast ends, then the system asks for the
 * capture consent (its result goes to [startScreenCapture]).
 */
internal fun launchLiveScreenShare(
    state: TeamSpeakServiceState,
    context: Context,
    screenCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    stopVideoBroadcastLatest: State<() -> Unit>,
    webcamUiVisible: MutableState<Boolean>,
    cameraStopRequested: MutableState<Boolean>,
) {
    if (state.videoBroadcastKind == VideoBroadcastKind.CAMERA || webcamUiVisible.value) {
        cameraStopRequested.value = true
        webcamUiVisible.value = false
        stopVideoBroadcastLatest.value()
    }
    val projection = context.getSystemService(MediaProjectionManager::class.java) ?: return
    screenCaptureLauncher.launch(projection.createScreenCaptureIntent())
}

/** The app's page in the system settings, where a blocked permission can be allowed. */
internal fun Context.openAppPermissionSettings() {
    startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
