/*
 * Runs the connected screen's video UI: the notices and permission prompts before sharing, the
 * live bars while broadcasting, and the viewer for incoming streams. ConnectedVideoState holds the
 * flags, and ConnectedVideoBars reads them on each recomposition to decide what to draw. Starting
 * a share goes through a notice dialog, then a system permission or screen-capture consent
 * launcher, whose results set the flags and call the start callbacks. Stopping a camera sets
 * cameraStopRequested first, so its bar disappears before the service state catches up.
 */
package io.github.belnenor.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import io.github.belnenor.app.R
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.video.VideoBroadcastKind
import kotlinx.coroutines.launch

/** The connected screen's video flags: the dialogs, the webcam UI, the watched stream's full screen. */
internal class ConnectedVideoState {
    /**
     * Set by onShareScreen when not already sharing the screen, and cleared by that dialog's
     * buttons.
     */
    val showScreenShareInfo = mutableStateOf(false)
    val showWebcamInfo = mutableStateOf(false)
    val showCameraPermissionInfo = mutableStateOf(false)
    /**
     * Set from the permission result: true when Android will no longer show its own prompt.
     */
    val cameraPermissionBlocked = mutableStateOf(false)
    val webcamUiVisible = mutableStateOf(false)
    /**
     * Hides the camera bar and preview at once while the service state may still report CAMERA. It
     * is cleared when the permission is granted and the camera starts.
     */
    val cameraStopRequested = mutableStateOf(false)
    val showCameraQuality = mutableStateOf(false)
    val showStreamPicker = mutableStateOf(false)
    /**
     * Reset whenever the watched broadcast changes, so each newly watched stream starts in the
     * normal view.
     */
    val remoteVideoFullscreen = mutableStateOf(false)

    /** The action bar's screen button: stops a running screen share, else explains it first. */
    fun onShareScreen(state: TeamSpeakServiceState, onStopVideoBroadcast: () -> Unit) {
        // A single button toggles: while the screen is shared it stops the broadcast, otherwise it
        // opens the notice instead of starting right away.
        if (state.videoBroadcastKind == VideoBroadcastKind.SCREEN) onStopVideoBroadcast() else showScreenShareInfo.value = true
    }

    /** The action bar's webcam button: stops a running camera, else explains it first. */
    fun onWebcam(state: TeamSpeakServiceState, onStopVideoBroadcast: () -> Unit) {
        // Any state other than CAMERA, including a running screen share, only opens the webcam
        // notice.
        if (state.videoBroadcastKind != VideoBroadcastKind.CAMERA) {
            showWebcamInfo.value = true
            return
        }
        // The flags are set before onStopVideoBroadcast, so the camera UI is hidden in the same
        // frame.
        cameraStopRequested.value = true
        webcamUiVisible.value = false
        onStopVideoBroadcast()
    }
}

/**
 * The video parts of the connected screen: the info and permission dialogs before a share, the
 * consent and permission launchers, the live bars with the local preview, the incoming streams with
 * their picker, and the watched stream (full screen, picture-in-picture when the user leaves).
 */
@Composable
internal fun ConnectedVideoBars(
    state: TeamSpeakServiceState,
    video: ConnectedVideoState,
    onStartScreenShare: (Int, Intent) -> Unit,
    onStartCameraShare: () -> Unit,
    onStopVideoBroadcast: () -> Unit,
    onSwitchCamera: () -> Unit,
    onSetCameraTorch: (Boolean) -> Unit,
    onSetCameraQuality: (String) -> Unit,
    onSetCameraBitrate: (String) -> Unit,
    onWatchRemoteVideo: (Int) -> Unit,
    onStopWatchingRemoteVideo: () -> Unit,
    onEnterRemoteVideoPip: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Launcher results and the leave-hint listener outlive a recomposition, so they read these
    // holders to call the newest callbacks.
    val stopLatest = rememberUpdatedState(onStopVideoBroadcast)
    val startCameraLatest = rememberUpdatedState(onStartCameraShare)
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Clears a stop left over from an earlier camera session before starting, or the live
            // bar would stay hidden.
            video.cameraStopRequested.value = false
            video.webcamUiVisible.value = true
            startCameraLatest.value()
        } else {
            // No rationale after a denial means "don't ask again": only the settings can grant it.
            video.cameraPermissionBlocked.value = (context as? Activity)?.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) == false
            // After a denial, the notice explains the permission; cameraPermissionBlocked decides
            // what that notice shows.
            video.showCameraPermissionInfo.value = true
        }
    }
    // Only an approved request that returns data starts the share; a cancel does nothing.
    val screenCaptureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            scope.launch { startScreenCapture(context, onStartScreenShare, result.resultCode, data) }
        }
    }
    LaunchedEffect(state.watchingBroadcastId) { connectedContentResetRemoteFullscreen(state, video.remoteVideoFullscreen) }
    // A broadcast id above 0 counts as watching.
    val watching = rememberUpdatedState(state.watchingBroadcastId > 0)
    val pipLatest = rememberUpdatedState(onEnterRemoteVideoPip)
    // Registers a user-leave-hint listener on the activity and removes the same Runnable on
    // dispose. When the user leaves while watching, it calls onEnterRemoteVideoPip.
    DisposableEffect(context) {
        val leaving = Runnable { if (watching.value) pipLatest.value() }
        (context as? ComponentActivity)?.addOnUserLeaveHintListener(leaving)
        onDispose { (context as? ComponentActivity)?.removeOnUserLeaveHintListener(leaving) }
    }

    if (video.showScreenShareInfo.value) {
        AlertDialog(
            onDismissRequest = { video.showScreenShareInfo.value = false },
            title = { Text(stringResource(R.string.screen_share_title)) },
            text = ScreenShareInfoMessage.text,
            confirmButton = {
                ScreenShareInfoConfirmButton(
                    video.showScreenShareInfo, state, context, screenCaptureLauncher, stopLatest, video.webcamUiVisible, video.cameraStopRequested,
                )()
            },
            dismissButton = { ScreenShareInfoCancelButton(video.showScreenShareInfo)() },
        )
    }
    if (video.showWebcamInfo.value) {
        AlertDialog(
            onDismissRequest = { video.showWebcamInfo.value = false },
            title = { Text(stringResource(R.string.webcam_title)) },
            text = WebcamInfoMessage.text,
            confirmButton = {
                WebcamInfoConfirmButton(
                    video.showWebcamInfo, state, context, cameraPermissionLauncher, video.webcamUiVisible, video.cameraStopRequested, stopLatest,
                    startCameraLatest,
                )()
            },
            dismissButton = { WebcamInfoCancelButton(video.showWebcamInfo)() },
        )
    }
    if (video.showCameraPermissionInfo.value) {
        AlertDialog(
            onDismissRequest = { video.showCameraPermissionInfo.value = false },
            title = { Text(stringResource(R.string.webcam_title)) },
            text = { CameraPermissionMessage(video.cameraPermissionBlocked)() },
            confirmButton = { CameraPermissionConfirmButton(context, cameraPermissionLauncher, video.showCameraPermissionInfo, video.cameraPermissionBlocked)() },
            dismissButton = { CameraPermissionCancelButton(video.showCameraPermissionInfo)() },
        )
    }

    // The bar is shown only while the service reports CAMERA and no stop has been requested.
    if (state.videoBroadcastKind == VideoBroadcastKind.CAMERA && !video.cameraStopRequested.value) {
        if (video.webcamUiVisible.value) WebcamLocalPreview(state.localVideoTrack)
        WebcamLiveBar(
            controls = state.cameraControls,
            onSwitchCamera = onSwitchCamera,
            onToggleTorch = { onSetCameraTorch(!state.cameraControls.torchOn) },
            onOpenQuality = { video.showCameraQuality.value = true },
            onStop = { video.onWebcam(state, onStopVideoBroadcast) },
        )
    }
    if (video.showCameraQuality.value) {
        WebcamQualityDialog(
            state.cameraControls.qualityId, state.cameraControls.bitrateId, { video.showCameraQuality.value = false }, onSetCameraQuality,
            onSetCameraBitrate,
        )
    }
    // A screen share has only a stop bar, with no preview or settings.
    if (state.videoBroadcastKind == VideoBroadcastKind.SCREEN) ScreenShareLiveBar(onStop = onStopVideoBroadcast)

    // A linear search of the participants by client id that gives an empty nickname when none
    // matches.
    val nicknameFor = { clientId: Int -> state.snapshot.participants.firstOrNull { it.id == clientId }?.nickname.orEmpty() }
    // When no stream matches the watched id, including id 0, the incoming-streams bar is drawn
    // instead of the viewer.
    val watched = state.remoteVideoStreams.firstOrNull { it.broadcastId == state.watchingBroadcastId }
    if (watched != null) {
        val title = stringResource(
            if (watched.isScreen) R.string.remote_video_screen_sharing else R.string.remote_video_camera_sharing,
            remoteVideoNickname(watched.sourceClientId, nicknameFor),
        )
        RemoteVideoOverlay(
            title = title,
            track = state.remoteVideoTrack,
            onClose = onStopWatchingRemoteVideo,
            fullscreen = video.remoteVideoFullscreen.value,
            onFullscreenClick = { video.remoteVideoFullscreen.value = !video.remoteVideoFullscreen.value },
            onSecondaryClick = { video.onShareScreen(state, onStopVideoBroadcast) },
            showSecondary = state.videoBroadcastKind == null,
        )
    } else {
        IncomingRemoteVideoBar(state.remoteVideoStreams, nicknameFor, state.watchingBroadcastId, onWatchRemoteVideo, state.videoWatchError)
    }
    // The picker reports its own dismissal through the trailing lambda, which clears the flag.
    if (video.showStreamPicker.value) {
        RemoteVideoPickerDialog(state.remoteVideoStreams, nicknameFor, state.watchingBroadcastId, onWatchRemoteVideo) {
            video.showStreamPicker.value = false
        }
    }
}
