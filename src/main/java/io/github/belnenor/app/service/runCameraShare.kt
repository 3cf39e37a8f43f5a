/*
 * Starts a camera broadcast as a suspend extension on the service. Before each step it checks that
 * `epoch` still equals `videoStartEpoch`, so a newer start makes this one stop quietly.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import io.github.belnenor.app.video.CameraBitrate
import io.github.belnenor.app.video.CameraQuality
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts the camera broadcast for the given start epoch; stops early once a newer start has replaced it. */
internal suspend fun TeamSpeakService.runCameraShare(epoch: Int) {
    if (epoch != videoStartEpoch) return
    try {
        // Any active video watch is stopped first, so watching and broadcasting never overlap.
        if (videoWatch?.isWatching() == true) stopVideoWatchInternal()
        withContext(Dispatchers.IO) {
            // If the block returns a non-null value, it is treated as an error message and thrown
            // as `IllegalStateException`. A start that was replaced while waiting for IO returns
            // the generic failure text.
            if (epoch != videoStartEpoch) return@withContext getString(R.string.video_start_failed)
            prepareVideoBroadcastStart()
        }?.let { throw IllegalStateException(it) }
        if (epoch != videoStartEpoch) return
        ensureVideoBroadcast().updateCommandSender(rtcCommandSender())
        if (epoch != videoStartEpoch) return
        ensureVideoBroadcast().startCameraBroadcast(
            appSettings.cameraPreferFront,
            CameraQuality.fromId(appSettings.cameraQualityId),
            CameraBitrate.fromId(appSettings.cameraBitrateId),
        )
    } catch (t: Throwable) {
        // Only the current epoch reports the failure and tears down. An error from a replaced
        // start is dropped, so it cannot stop the newer broadcast.
        if (epoch == videoStartEpoch) {
            reportVideoStartFailure(t)
            runCatching { stopVideoBroadcastInternal() }
        }
    }
}
