/*
 * Closes the open server menu by clearing menuServerId, then passes this server's id to the delete
 * callback.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.settings.SavedServer

internal class DeleteServerAction(
    private val onDeleteServer: (String) -> Unit,
    private val server: SavedServer,
    private val menuServerId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuServerId.value = null; onDeleteServer(server.id)
    }
}
