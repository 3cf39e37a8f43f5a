/*
 * Starts watching a remote broadcast after a 900 ms pause, and only if the session is still
 * connected, nothing is being watched yet, and the caller's watcher is still the service's current
 * one.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.video.VideoWatchManager
import io.github.belnenor.protocol.ConnectionPhase
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun TeamSpeakService.watchRemoteVideoAfterDelay(watcherRef: Ref.ObjectRef<VideoWatchManager>, broadcastId: Int) {
    delay(900)
    // These checks run after the delay because any of them may have changed meanwhile; the
    // identity comparison rejects a watcher replaced during the wait.
    if (mutableState.value.status.phase == ConnectionPhase.CONNECTED &&
        mutableState.value.watchingBroadcastId == 0 &&
        videoWatch === watcherRef.element
    ) {
        // A failure while fetching stream info is discarded, and the watch starts anyway.
        runCatching { ensureStreamInfoForVideo() }
        watcherRef.element?.startWatch(broadcastId)
        mutableState.update { it.copy(watchingBroadcastId = broadcastId, videoWatchError = null) }
    }
}
