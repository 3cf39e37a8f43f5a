/*
 * Applies one permission grant to a group target through serviceBinder; a false result alone
 * doesn't show whether serviceBinder was present.
 */
package io.github.belnenor.app

import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3PermissionGrant

internal suspend fun MainActivity.setGroupPermission(target: Ts3GroupPermTarget, grant: Ts3PermissionGrant): Boolean =
    serviceBinder?.setGroupPermission(target, grant) ?: false
