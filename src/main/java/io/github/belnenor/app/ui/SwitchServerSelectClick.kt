package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

/** Selects the row's server, then dismisses the sheet. */
internal class SwitchServerSelectClick(
    private val onSelect: (SavedServer) -> Unit,
    private val server: SavedServer,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * If onSelect throws, onDismiss never runs and the sheet stays open.
     */
    override fun invoke() {
        onSelect(server)
        onDismiss()
    }
}
