/*
 * Creates a channel group by name and, when permissions may be edited, opens the permission editor
 * on the new group.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3GroupKind
import io.github.belnenor.protocol.Ts3GroupPermTarget

internal suspend fun createChannelGroup(
    onCreateChannelGroup: suspend (String) -> Int?,
    name: String,
    canEditPermissions: Boolean,
    permissionEditorTarget: MutableState<Ts3GroupPermTarget?>,
    showPermissionEditor: MutableState<Boolean>,
) {
    val cgid = onCreateChannelGroup(name)
    // A null id or an id of 0 or less leaves the editor closed.
    if (cgid != null && cgid > 0 && canEditPermissions) {
        permissionEditorTarget.value = Ts3GroupPermTarget(Ts3GroupKind.CHANNEL, cgid)
        showPermissionEditor.value = true
    }
}
