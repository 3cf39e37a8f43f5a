package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal class DownloadChannelFileAction(
    private val service: TeamSpeakService,
    private val channelId: Int,
    private val remotePath: String,
    private val channelPassword: String,
) {
    suspend operator fun invoke(): ByteArray? {
        // Only the session lookup is guarded; the download itself runs outside the lock.
        val active = service.sessionMutex.withLock { service.session }
        // A null session yields null; a blank password falls back to the stored one for this
        // channel.
        return active?.downloadChannelFile(
            channelId,
            remotePath,
            channelPassword.ifBlank { service.passwordForChannel(channelId) },
        )
    }
}
