package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

/** Dismisses the sheet, then requests leaving the row's server. */
internal class SwitchServerLeaveClick(
    private val onDismiss: () -> Unit,
    private val onLeave: (SavedServer) -> Unit,
    private val server: SavedServer,
) : () -> Unit {
    /**
     * If onDismiss throws, onLeave never runs for this server.
     */
    override fun invoke() {
        onDismiss()
        onLeave(server)
    }
}
