/*
 * Renders one saved server from the list as a row whose tap selects that server and then
 * dismisses; callers invoke it per lazy-list index.
 */
package io.github.belnenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.belnenor.app.settings.SavedServer

// Row content for one entry of the saved-server list in the switch-server dialog.
class SwitchServerItem(
    private val items: List<SavedServer>,
    private val currentHost: String?,
    private val currentPort: Int?,
    private val onSelect: (SavedServer) -> Unit,
    private val onDismiss: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or the list lookup throws.
        val server = items[index]
        // Keyed on all three captured values, so the click lambda is rebuilt only when one
        // changes; selection runs before dismissal.
        val onSelectAction = remember(onSelect, server, onDismiss) {
            {
                onSelect(server)
                onDismiss()
            }
        }
        SwitchServerRow(
            server = server,
            currentHost = currentHost,
            currentPort = currentPort,
            showDivider = false,
            onSelect = onSelectAction,
            onLeave = {},
        )
    }
}
