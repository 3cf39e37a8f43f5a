/*
 * Edits the server settings through the current session under sessionMutex and returns true on
 * success, or false after reportActionError when there is no session or a call throws.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

/** Vykoná úpravu serveru pod sessionMutex; chyby hlásí přes reportActionError. */
class EditServerAction(
    private val service: TeamSpeakService,
    private val name: String,
    private val welcomeMessage: String?,
    private val password: String?,
    private val maxClients: Int?,
    private val clearPassword: Boolean,
) {
    suspend operator fun invoke(): Boolean {
        with(service) {
            return runCatching {
                sessionMutex.withLock {
                    val client = session ?: throw IllegalStateException(getString(R.string.error_not_connected))
                    // A blank password is sent as null; clearing a password is requested only
                    // through clearPassword.
                    client.editServer(name, welcomeMessage, password?.takeIf { it.isNotBlank() }, maxClients, clearPassword)
                }
                true
            }.onFailure { reportActionError(it) }.getOrDefault(false)
        }
    }
}
