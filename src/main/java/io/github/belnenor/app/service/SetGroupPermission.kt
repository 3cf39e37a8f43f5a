/*
 * Applies a permission grant to a group under the session lock, reporting any failure and
 * returning false instead of throwing.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3PermissionGrant
import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.setGroupPermission(
    target: Ts3GroupPermTarget,
    grant: Ts3PermissionGrant,
): Boolean =
    runCatching {
            sessionMutex.withLock {
                // A missing session throws here, so it is reported like any other failure.
                val client = session ?: error(getString(R.string.error_not_connected))
                client.setGroupPermission(target, grant)
            }
            true
        }
        .onFailure { reportActionError(it) }
        .getOrDefault(false)
