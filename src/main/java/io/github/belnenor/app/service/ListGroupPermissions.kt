/*
 * Fetches the permission grants for a group target under sessionMutex; any failure goes to
 * reportActionError and the result becomes an empty list.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3PermissionGrant
import kotlinx.coroutines.sync.withLock

// ── Gestión de permisos ──────────────────────────────────────────────────────────────

suspend fun TeamSpeakService.listGroupPermissions(target: Ts3GroupPermTarget): List<Ts3PermissionGrant> =
    runCatching {
        sessionMutex.withLock {
            // With no session, error() throws an IllegalStateException carrying the not-connected
            // text, so this case is reported, unlike listBans.
            session?.listGroupPermissions(target) ?:
                error(getString(R.string.error_not_connected))
        }
    }.onFailure { err -> reportActionError(err) }.getOrDefault(emptyList())
