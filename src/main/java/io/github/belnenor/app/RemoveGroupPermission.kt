/*
 * Removes the permission named by permSid from a group target, returning false when serviceBinder
 * is null.
 */
package io.github.belnenor.app

import io.github.belnenor.protocol.Ts3GroupPermTarget

internal suspend fun MainActivity.removeGroupPermission(target: Ts3GroupPermTarget, permSid: String): Boolean =
    serviceBinder?.removeGroupPermission(target, permSid) ?: false
