package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.settings.AppSettings
import io.github.belnenor.app.settings.SavedServer
import kotlin.Pair

/** Forwards a leave request for a saved server to requestLeaveServer with the captured screen state. */
class MainScreenConnectedContentLeaveRequest(
    private val currentHostPort: Pair<String, Int>,
    private val openServerSessions: List<SavedServer>,
    private val appSettings: AppSettings,
    private val onLeaveServerSession: (SavedServer) -> Unit,
    private val showDisconnectConfirm: MutableState<Boolean>
) : (SavedServer) -> Unit {
        /**
         * Implementing the function type lets an instance be passed wherever a (SavedServer) ->
         * Unit callback is expected; the chosen server goes last.
         */
        override fun invoke(server: SavedServer) {
            requestLeaveServer(currentHostPort, openServerSessions, appSettings, onLeaveServerSession, showDisconnectConfirm, server)
        }
    }

/** Leaving the current server asks first (unless turned off); any other open session is left at once. */
internal fun requestLeaveServer(
    currentHostPort: Pair<String, Int>,
    openServerSessions: List<SavedServer>,
    appSettings: AppSettings,
    onLeaveServerSession: (SavedServer) -> Unit,
    showDisconnectConfirm: MutableState<Boolean>,
    server: SavedServer,
) {
    if (server.matchesEndpoint(currentHostPort.first, currentHostPort.second) && !appSettings.suppressDisconnectConfirm) {
        showDisconnectConfirm.value = true
    } else {
        onLeaveServerSession(server)
    }
}
