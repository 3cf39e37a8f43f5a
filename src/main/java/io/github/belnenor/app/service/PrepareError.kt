/*
 * A stale epoch yields a failure message; a current one prepares the broadcast start.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R

internal suspend fun TeamSpeakService.prepareError(epoch: Int): String? =
    if (epoch != videoStartEpoch) getString(R.string.video_start_failed) else prepareVideoBroadcastStart()
