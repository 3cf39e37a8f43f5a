/*
 * Fetches the permission grants for a group target from serviceBinder, giving an empty list when
 * serviceBinder is null.
 */
package io.github.belnenor.app

import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3PermissionGrant

internal suspend fun MainActivity.listGroupPermissions(target: Ts3GroupPermTarget): List<Ts3PermissionGrant> =
    serviceBinder?.listGroupPermissions(target) ?: emptyList()
