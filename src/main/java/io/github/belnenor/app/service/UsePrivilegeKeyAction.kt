/*
 * Suspending action that redeems a privilege key on the current session and returns true on
 * success.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

internal class UsePrivilegeKeyAction(
    private val service: TeamSpeakService,
    private val token: String
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        // Any failure, including having no session, goes to reportActionError and yields false
        // instead of throwing.
        return runCatching {
            service.sessionMutex.withLock {
                val client = service.session ?: error(service.getString(R.string.error_not_connected))
                client.usePrivilegeKey(token)
            }
            true
        }.onFailure { service.reportActionError(it) }.getOrDefault(false)
    }
}
