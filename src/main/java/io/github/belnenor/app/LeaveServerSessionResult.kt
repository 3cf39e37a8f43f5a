package io.github.belnenor.app

import io.github.belnenor.app.settings.SavedServer

/**
 * Outcome of leaving a server session; only SwitchTo carries a saved server.
 */
internal sealed class LeaveServerSessionResult {
    data class SwitchTo(val server: SavedServer) : LeaveServerSessionResult()
    data object Removed : LeaveServerSessionResult()
    data object None : LeaveServerSessionResult()
    data object DisconnectAll : LeaveServerSessionResult()
}
