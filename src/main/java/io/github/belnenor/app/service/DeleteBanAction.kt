/*
 * Deletes one ban through the service's session while holding its session mutex.
 */
package io.github.belnenor.app.service

import kotlinx.coroutines.sync.withLock

internal class DeleteBanAction(private val banId: Int, private val service: TeamSpeakService) {
    suspend operator fun invoke(): Boolean {
        if (banId <= 0) return false
        // A missing session yields false, and any thrown error goes to reportActionError and also
        // yields false.
        return runCatching { service.sessionMutex.withLock { service.session?.let { it.deleteBan(banId); true } ?: false } }
            .onFailure(service::reportActionError)
            .getOrDefault(false)
    }
}
