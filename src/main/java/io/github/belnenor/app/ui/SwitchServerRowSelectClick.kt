/*
 * Calls onSelect with the row's server and then calls onDismiss.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

internal class SwitchServerRowSelectClick(
    private val onSelect: (SavedServer) -> Unit,
    private val server: SavedServer,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Select runs before dismiss, which is the reverse of the leave handler's order.
        onSelect(server)
        onDismiss()
    }
}
