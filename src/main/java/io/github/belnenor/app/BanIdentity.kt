package io.github.belnenor.app

/**
 * Yields false without sending anything when serviceBinder is null.
 */
internal suspend fun MainActivity.banIdentity(
    identity: String,
    ipRegex: String?,
    uidRegex: String?,
    nickRegex: String?,
    duration: Int,
): Boolean =
    serviceBinder?.banIdentity(identity, ipRegex, uidRegex, nickRegex, duration) ?: false
