/*
 * Binds one saved server to a connect callback, so invoking it connects that server.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.app.settings.SavedServer

internal class ConnectServerAction(
    private val onConnectServer: (SavedServer) -> Unit,
    private val server: SavedServer,
) : () -> Unit {
    override fun invoke() = onConnectServer(server)
}
