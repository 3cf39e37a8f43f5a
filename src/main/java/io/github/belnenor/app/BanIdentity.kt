/*
 * Forwards a ban request to serviceBinder, returning false whenever serviceBinder is null.
 */
package io.github.belnenor.app

internal suspend fun MainActivity.banIdentity(
    uniqueId: String?,
    ip: String?,
    name: String?,
    reason: String?,
    durationSeconds: Int,
): Boolean =
    serviceBinder?.banIdentity(uniqueId, ip, name, reason, durationSeconds) ?: false
