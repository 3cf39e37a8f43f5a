/*
 * Creates a server group by name and opens the permission editor on its returned id when editing
 * is allowed.
 */
package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState
import io.github.belnenor.protocol.Ts3GroupKind
import io.github.belnenor.protocol.Ts3GroupPermTarget

internal suspend fun createServerGroup(
    onCreateServerGroup: suspend (String) -> Int?,
    name: String,
    canEditPermissions: Boolean,
    permissionEditorTarget: MutableState<Ts3GroupPermTarget?>,
    showPermissionEditor: MutableState<Boolean>,
) {
    val sgid = onCreateServerGroup(name)
    if (sgid != null && sgid > 0 && canEditPermissions) {
        // The target is set before the editor is shown, so the editor opens on this group.
        permissionEditorTarget.value = Ts3GroupPermTarget(Ts3GroupKind.SERVER, sgid)
        showPermissionEditor.value = true
    }
}
