/*
 * Subscribes to or unsubscribes from one channel under sessionMutex; with no runCatching here,
 * exceptions reach the caller.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal suspend fun setChannelSubscribed(service: TeamSpeakService, subscribed: Boolean, channelId: Int) {
    service.sessionMutex.withLock {
        if (subscribed) service.session?.subscribeChannel(channelId) else service.session?.unsubscribeChannel(channelId)
    }
}
