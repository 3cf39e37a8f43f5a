/*
 * Renders one saved-server row in a lazy list: it looks up the server by index, marks the row's
 * menu open when menuServerId holds its id, and wraps each row callback in an action object.
 * Because every row shares one menuServerId, at most one menu is open at a time, and each menu
 * action clears it before running. Connecting is disabled while isBusy is true, and the move
 * buttons are bounded by the size of the servers list.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.belnenor.app.settings.SavedServer

internal class ServerItemContent(
    private val items: List<SavedServer>,
    private val isBusy: Boolean,
    private val onConnectServer: (SavedServer) -> Unit,
    private val onOpenInNewTab: (SavedServer) -> Unit,
    private val openInNewTabEnabled: Boolean,
    private val showEditor: MutableState<Boolean>,
    private val onDeleteServer: (String) -> Unit,
    private val onMoveServer: (Int, Int) -> Unit,
    private val servers: List<SavedServer>,
    private val menuServerId: MutableState<String?>,
    private val editorTarget: MutableState<SavedServer?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val server = items[index]
        // Comparison is by id, so a null menuServerId leaves every row's menu closed.
        val menuExpanded = menuServerId.value == server.id
        FavoriteServerRow(
            server = server,
            menuExpanded = menuExpanded,
            onMenuExpandedChange = remember(server) { FavoriteMenuToggle(server, menuServerId) },
            connectEnabled = !isBusy,
            onConnect = remember(onConnectServer, server) { ConnectServerAction(onConnectServer, server) },
            onOpenInNewTab = remember(onOpenInNewTab, server) { OpenInNewTabAction(onOpenInNewTab, server, menuServerId) },
            openInNewTabEnabled = openInNewTabEnabled,
            onEdit = remember(server, showEditor) { EditServerAction(server, menuServerId, editorTarget, showEditor) },
            onDelete = remember(onDeleteServer, server) { DeleteServerAction(onDeleteServer, server, menuServerId) },
            onMoveUp = remember(index, onMoveServer) { MoveUpAction(index, onMoveServer, menuServerId) },
            onMoveDown = MoveDownAction(index, servers, onMoveServer, menuServerId),
            canMoveUp = index > 0,
            canMoveDown = index < servers.lastIndex,
        )
    }
}
