package io.github.belnenor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.belnenor.app.settings.SavedServer

/** Lists the open sessions (switch to or leave one) and the saved servers (open another session). */
@Composable
internal fun SwitchServerDialog(
    openServerSessions: List<SavedServer>,
    savedServers: List<SavedServer>,
    activeHost: String?,
    activePort: Int?,
    onConnectSavedServer: (SavedServer) -> Unit,
    onLeaveServerSession: (SavedServer) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { SwitchServerTitle() },
        text = {
            LazyColumn {
                if (openServerSessions.isNotEmpty()) item { SwitchServerOpenSectionHeader() }
                items(openServerSessions.size) { index ->
                    val server = openServerSessions[index]
                    SwitchServerRow(
                        server = server,
                        currentHost = activeHost,
                        currentPort = activePort,
                        canLeave = true,
                        onSelect = SwitchServerSelectClick(onConnectSavedServer, server, onDismiss),
                        onLeave = SwitchServerLeaveClick(onDismiss, onLeaveServerSession, server),
                    )
                }
                item { SwitchServerFavoritesSectionHeader() }
                items(savedServers.size) { SwitchServerItem(savedServers, activeHost, activePort, onConnectSavedServer, onDismiss)(this, it) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = cancelButtonLabel) },
    )
}

/** One server of [SwitchServerDialog]; the session at the current endpoint is marked. */
@Composable
internal fun SwitchServerRow(
    server: SavedServer,
    currentHost: String?,
    currentPort: Int?,
    showDivider: Boolean = false,
    canLeave: Boolean = false,
    onSelect: () -> Unit,
    onLeave: () -> Unit = {},
) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(server.displayLabel, style = MaterialTheme.typography.bodyLarge)
            Text(server.addressInput, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (server.matchesEndpoint(currentHost, currentPort)) Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        if (canLeave) TextButton(onClick = onLeave) { SwitchServerLeaveLabel() }
    }
    if (showDivider) HorizontalDivider()
}
