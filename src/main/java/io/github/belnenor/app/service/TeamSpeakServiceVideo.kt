/*
 * Connects the video broadcast and remote-watch managers to the service's session and its mutable
 * UI state. The broadcast manager is built on first use, kept in videoBroadcast, and reports back
 * through publishVideoBroadcast, which copies its kind, controls and local track into the state.
 * Starting a remote watch first stops any earlier watch. handleRtcNotify passes each RTC
 * notification to the current watch and broadcast, then updates the remote stream list and stops
 * the watch when its stream disappears.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import io.github.belnenor.app.diagnostics.CrashReporter
import io.github.belnenor.app.screen.ScreenCaptureService
import io.github.belnenor.app.video.RemoteVideoCatalog
import io.github.belnenor.app.video.RtcCommandSender
import io.github.belnenor.app.video.VideoBroadcastKind
import io.github.belnenor.app.video.VideoBroadcastManager
import io.github.belnenor.app.video.VideoWatchManager
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.VideoRtcPolicy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/** The session's RTC commands for the video managers; the session's "" (success) reads as null. */
internal fun TeamSpeakService.rtcCommandSender(): RtcCommandSender = object : RtcCommandSender {
    // A session alone is not enough; the phase must also be CONNECTED.
    override fun isConnected(): Boolean = session != null && mutableState.value.status.phase == ConnectionPhase.CONNECTED

    override fun sendCommand(name: String, params: Map<String, String>): String? {
        // Without a session this returns the localized not-connected text, which callers receive
        // like any other error text.
        val client = session ?: return getString(R.string.error_not_connected)
        return client.sendRtcCommand(name, params).ifEmpty { null }
    }

    // Null while the snapshot has no own client id yet.
    override fun ownClientId(): Int? = mutableState.value.snapshot.ownClientId
}

internal fun TeamSpeakService.ensureVideoBroadcast(): VideoBroadcastManager =
    videoBroadcast ?: VideoBroadcastManager(this, ::publishVideoBroadcast) { message ->
        reportVideoStartFailure(IllegalStateException(message))
        // Any failure message from the manager is recorded and shown as channelError, and then the
        // broadcast is stopped.
        stopVideoBroadcastInternal()
    }.also { videoBroadcast = it }

/** Null when a broadcast may start, else the reason it can't. */
internal fun TeamSpeakService.prepareVideoBroadcastStart(): String? {
    val client = session
    val state = mutableState.value
    return when {
        // Conditions are tested in order, so the RTC capability is asked only once a connected
        // session is known to exist.
        client == null || state.status.phase != ConnectionPhase.CONNECTED -> getString(R.string.error_not_connected)
        !client.supportsRtcVideo() -> getString(R.string.video_start_failed)
        // A start during a channel switch is refused unless the protocol policy allows it.
        state.switchingChannelId != null && !VideoRtcPolicy.allowBroadcastStartWhileSwitching() -> getString(R.string.video_start_failed)
        else -> null
    }
}

internal fun TeamSpeakService.reportVideoStartFailure(error: Throwable) {
    // Only the crash log keeps the exception text; the UI shows the generic start-failed string.
    CrashReporter.record("Video", "start failed: ${error.message}")
    mutableState.update { it.copy(channelError = getString(R.string.video_start_failed)) }
}

internal fun TeamSpeakService.stopVideoBroadcastInternal() {
    videoBroadcast?.stop()
}

/** The broadcast's state for the UI; once it has ended, the screen capture service goes too. */
private fun TeamSpeakService.publishVideoBroadcast() {
    // If the manager calls back while ensureVideoBroadcast is still building it, videoBroadcast is
    // not yet set and the update is dropped.
    val broadcast = videoBroadcast ?: return
    mutableState.update { it.copy(videoBroadcastKind = broadcast.kind, cameraControls = broadcast.controls, localVideoTrack = broadcast.localTrack) }
    // A null kind means nothing is broadcasting, so the screen capture service is stopped whatever
    // kind ran before.
    if (broadcast.kind == null) ScreenCaptureService.stopQuietly(this)
    if (mutableState.value.status.phase == ConnectionPhase.CONNECTED) notifyForeground()
}

/** Watches [broadcastId] after a short delay (see [watchRemoteVideoAfterDelay]); the track and errors land in the state. */
internal fun TeamSpeakService.startRemoteVideoWatch(broadcastId: Int) {
    // Clears watchingBroadcastId and remoteVideoTrack before the new manager exists.
    stopVideoWatchInternal()
    // The reference cell lets the delayed coroutine receive the same instance that is stored in
    // videoWatch.
    val watcher = Ref.ObjectRef<VideoWatchManager>()
    watcher.element = VideoWatchManager(this, rtcCommandSender(), { track -> mutableState.update { it.copy(remoteVideoTrack = track) } }) { error ->
        mutableState.update { it.copy(videoWatchError = error, watchingBroadcastId = 0, remoteVideoTrack = null) }
    }
    videoWatch = watcher.element
    // The watch starts inside serviceScope, so this function returns before any RTC command is
    // sent.
    serviceScope.launch { watchRemoteVideoAfterDelay(watcher, broadcastId) }
}

internal fun TeamSpeakService.stopVideoWatchInternal() {
    // stopWatch runs before the field is cleared, and the state ends with no watched id (0) and no
    // track.
    videoWatch?.stopWatch()
    videoWatch = null
    mutableState.update { it.copy(watchingBroadcastId = 0, remoteVideoTrack = null) }
}

internal suspend fun TeamSpeakService.ensureStreamInfoForVideo() {
    // Runs under sessionMutex, so it cannot interleave with other code holding that lock; without
    // a session nothing is requested.
    sessionMutex.withLock { session?.requestStreamInfoIfNeeded(mutableState.value.snapshot.currentChannelId) }
}

/** Stream notifications: the signalling goes to the watch and the broadcast, the live streams to the state. */
internal fun TeamSpeakService.handleRtcNotify(command: String, params: Map<String, String>) {
    // Both managers receive every notification, even one that leaves the stream list unchanged.
    videoWatch?.handleRtcNotify(command, params)
    videoBroadcast?.handleRtcNotify(command, params)
    val state = mutableState.value
    val streams = RemoteVideoCatalog.apply(command, params, state.snapshot.ownClientId, state.remoteVideoStreams)
    // When the new list equals the old one, the state is left alone and the ended-stream check is
    // skipped.
    if (streams == state.remoteVideoStreams) return
    mutableState.update { it.copy(remoteVideoStreams = streams) }
    // The watched stream has ended.
    if (RemoteVideoCatalog.removed(state.remoteVideoStreams, streams).any { it.broadcastId == state.watchingBroadcastId }) stopVideoWatchInternal()
}

/**
 * Any other kind, or no broadcast at all, gives false.
 */
internal fun TeamSpeakService.isCameraBroadcasting(): Boolean = mutableState.value.videoBroadcastKind == VideoBroadcastKind.CAMERA
