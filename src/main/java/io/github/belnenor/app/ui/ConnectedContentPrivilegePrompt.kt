/*
 * Once connected to a saved server, decides whether to show the privilege key dialog, then records
 * that server as connected.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.app.service.TeamSpeakServiceState
import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.protocol.ConnectionPhase
import io.github.belnenor.protocol.PrivilegeTokenPrompt

internal suspend inline fun connectedContentPrivilegePrompt(state: TeamSpeakServiceState, currentHostPort: Pair<String, Int>?, savedServers: List<SavedServer>, onNoteServerConnected: (String, Int) -> Unit, skippedTokenPromptState: MutableState<Pair<String, Int>?>, showPrivilegeKeyDialogState: MutableState<Boolean>) {
    // The function stops unless the phase is CONNECTED, a host and port are known and a saved
    // server matches.
    if (state.status.phase != ConnectionPhase.CONNECTED) return
    val current = currentHostPort ?: return
    // The host match ignores case, but the port must be equal.
    val saved = savedServers.firstOrNull { it.host.equals(current.first, ignoreCase = true) && it.port == current.second } ?: return
    // Do not prompt again for a server whose token prompt was skipped.
    if (skippedTokenPromptState.value != current &&
        PrivilegeTokenPrompt.shouldShow(
            state.snapshot.asksForPrivilegeKey,
            saved.privilegeKey.isNotBlank(),
            saved.privilegeTokenUsed,
        )
    ) {
        // The dialog flag is only ever set here, never cleared.
        showPrivilegeKeyDialogState.value = true
    }
    // The server is noted as connected whether or not the dialog was shown.
    onNoteServerConnected(current.first, current.second)
}
