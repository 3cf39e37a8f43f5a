/*
 * Reports false for any pairing of group permission target and grant, since neither argument is
 * ever read.
 */
package io.github.belnenor.app.ui

import io.github.belnenor.protocol.Ts3GroupPermTarget
import io.github.belnenor.protocol.Ts3PermissionGrant

suspend fun mainScreenGrantAllowed(
    target: Ts3GroupPermTarget,
    grant: Ts3PermissionGrant,
): Boolean = false
