/*
 * Removes a named permission from a group target under sessionMutex and returns whether the
 * removal succeeded.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import io.github.belnenor.protocol.Ts3GroupPermTarget
import kotlinx.coroutines.sync.withLock

internal suspend fun TeamSpeakService.removeGroupPermission(
    target: Ts3GroupPermTarget,
    permissionName: String,
): Boolean {
    return runCatching {
        sessionMutex.withLock {
            // Unlike moveClient and pokeClient, a missing session throws here, so it is reported
            // and the result is false.
            val s = session ?: error(getString(R.string.error_not_connected))
            s.removeGroupPermission(target, permissionName)
        }
        true
    }.onFailure { reportActionError(it) }.getOrDefault(false)
}
