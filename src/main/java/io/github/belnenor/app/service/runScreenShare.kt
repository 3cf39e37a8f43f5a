/*
 * Starts a screen broadcast from a capture `resultCode` and `resultData`, in the same
 * epoch-checked steps as the camera start. On failure it also stops the screen capture service
 * before stopping the broadcast.
 */
package io.github.belnenor.app.service

import android.content.Intent
import io.github.belnenor.app.R
import io.github.belnenor.app.screen.ScreenCaptureService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts the screen broadcast for the given start epoch; stops early once a newer start has replaced it. */
internal suspend fun TeamSpeakService.runScreenShare(
    epoch: Int,
    resultCode: Int,
    resultData: Intent,
) {
    if (epoch != videoStartEpoch) return
    try {
        if (videoWatch?.isWatching() == true) stopVideoWatchInternal()
        withContext(Dispatchers.IO) {
            // Checking the epoch again on the IO dispatcher keeps a replaced start from doing any
            // IO preparation.
            if (epoch != videoStartEpoch) return@withContext getString(R.string.video_start_failed)
            prepareVideoBroadcastStart()
        }?.let { throw IllegalStateException(it) }
        // The epoch can change during each suspension, so it is checked again before every
        // broadcast call.
        if (epoch != videoStartEpoch) return
        ensureVideoBroadcast().updateCommandSender(rtcCommandSender())
        if (epoch != videoStartEpoch) return
        ensureVideoBroadcast().startScreenBroadcast(resultCode, resultData)
    } catch (t: Throwable) {
        if (epoch == videoStartEpoch) {
            reportVideoStartFailure(t)
            // The capture service is stopped before the broadcast teardown, and each is stopped
            // independently.
            ScreenCaptureService.stopQuietly(this)
            runCatching { stopVideoBroadcastInternal() }
        }
    }
}
