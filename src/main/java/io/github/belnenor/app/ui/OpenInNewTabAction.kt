/*
 * When invoked, clears the shared open-menu id so the server's menu closes, then passes that saved
 * server to the new-tab callback.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

internal class OpenInNewTabAction(
    private val onOpenInNewTab: (SavedServer) -> Unit,
    private val server: SavedServer,
    private val menuServerId: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuServerId.value = null
        onOpenInNewTab(server)
    }
}
