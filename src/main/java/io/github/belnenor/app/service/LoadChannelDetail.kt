package io.github.belnenor.app.service

import io.github.belnenor.protocol.ChannelDetailInfo
import kotlinx.coroutines.sync.withLock

/**
 * Información detallada del canal `channelId`.
 */
suspend fun TeamSpeakService.loadChannelDetail(channelId: Int): ChannelDetailInfo? =
    sessionMutex.withLock { session?.getChannelDetail(channelId) }
