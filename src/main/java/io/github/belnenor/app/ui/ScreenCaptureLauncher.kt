package io.github.belnenor.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import io.github.belnenor.app.R
import io.github.belnenor.app.screen.ScreenCaptureService

/**
 * The projection consent was granted: start [ScreenCaptureService], then
 * hand the projection result to [onStartScreenShare]. If the service cannot
 * be started the share is not started at all.
 */
internal suspend fun startScreenCapture(
    context: Context,
    onStartScreenShare: (Int, Intent) -> Unit,
    projectionCode: Int,
    projectionData: Intent,
) {
    // The service must be running before the projection result is handed over. On failure the
    // early return means no share starts and the active toast is not shown.
    if (!ScreenCaptureService.startAfterConsent(context)) {
        Toast
            .makeText(context, R.string.screen_share_failed, Toast.LENGTH_SHORT)
            .show()
        return
    }
    onStartScreenShare(projectionCode, projectionData)
    Toast
        .makeText(context, R.string.screen_share_active, Toast.LENGTH_SHORT)
        .show()
}
