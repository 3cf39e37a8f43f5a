/*
 * Deletes a channel, optionally forced, through the service's session while holding the session
 * mutex, and reports success as a Boolean.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

internal class DeleteChannelAction(private val service: TeamSpeakService, private val channelId: Int, private val force: Boolean) {
    suspend operator fun invoke(): Boolean = runCatching {
        // With no session, error throws the localized not-connected message, so it also reaches
        // reportActionError and the result is false.
        service.sessionMutex.withLock { val active = service.session ?: error(service.getString(R.string.error_not_connected)); active.deleteChannel(channelId, force) }; true
    }.onFailure(service::reportActionError).getOrDefault(false)
}
