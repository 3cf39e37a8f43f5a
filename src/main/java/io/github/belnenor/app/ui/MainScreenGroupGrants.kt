/*
 * Yields an empty grant list for every target, so any loop over the result runs zero times.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3PermissionGrant

suspend fun mainScreenGroupGrants(target: Ts3GroupPermTarget): List<Ts3PermissionGrant> =
    emptyList()
