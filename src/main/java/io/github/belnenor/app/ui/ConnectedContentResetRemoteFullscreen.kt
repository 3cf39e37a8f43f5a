/*
 * Leaves remote-video fullscreen once no broadcast is being watched.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.service.TeamSpeakServiceState

internal fun connectedContentResetRemoteFullscreen(
    state: TeamSpeakServiceState,
    remoteVideoFullscreen: MutableState<Boolean>,
) {
    // Ids of zero or below count as none, while a positive id leaves the flag alone; this never
    // sets it true.
    if (state.watchingBroadcastId <= 0) {
        remoteVideoFullscreen.value = false
    }
}
