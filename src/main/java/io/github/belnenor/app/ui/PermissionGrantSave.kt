package io.github.belnenor.app.ui

import androidx.compose.runtime.MutableState

import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3PermissionDef
import io.github.belnenor.protocol.Ts3PermissionGrant

/** Sets or clears a permission grant, then reloads the grants when that succeeded. */
suspend fun applyPermissionGrant(
    /** Null clears the grant at [target]; non-null sets it. */
    grant: Ts3PermissionGrant?,
    onSet: suspend (Ts3GroupPermTarget, Ts3PermissionGrant) -> Boolean,
    onRemove: suspend (Ts3GroupPermTarget, String) -> Boolean,
    target: Ts3GroupPermTarget,
    def: Ts3PermissionDef,
    onLoad: suspend (Ts3GroupPermTarget) -> List<Ts3PermissionGrant>,
    grants: MutableState<List<Ts3PermissionGrant>>
) {
    // Removal is keyed by the definition's name. A false result skips the reload and leaves
    // [grants] as it was. Exceptions from any callback reach the caller.
    val ok = if (grant != null) onSet(target, grant)
    else onRemove(target, def.name)
    // The whole list is replaced with a fresh load, not patched locally.
    if (ok) grants.value = onLoad(target)
}
