/*
 * Deletes a remote file in a channel using that channel's stored password, all while holding the
 * session mutex.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal class DeleteChannelFileAction(
    private val service: TeamSpeakService,
    private val channelId: Int,
    private val remotePath: String,
) {
    suspend operator fun invoke(): Boolean =
        service.sessionMutex.withLock {
            // The == true check turns a null session or a false reply into false, while a thrown
            // exception reaches the caller.
            service.session?.deleteChannelFile(channelId, remotePath, service.passwordForChannel(channelId)) == true
        }
}
