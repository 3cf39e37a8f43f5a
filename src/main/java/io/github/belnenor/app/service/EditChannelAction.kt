/*
 * Edits a channel through the current session while holding sessionMutex and returns true on
 * success; a missing session or any thrown error is reported and gives false.
 */
package io.github.belnenor.app.service

import io.github.belnenor.app.R
import kotlinx.coroutines.sync.withLock

/** Vykoná úpravu kanálu pod sessionMutex; chyby hlásí přes reportActionError. */
class EditChannelAction(
    private val service: TeamSpeakService,
    private val channelId: Int,
    private val name: String,
    private val password: String?,
    private val topic: String?,
) {
    suspend operator fun invoke(): Boolean = with(service) {
        runCatching {
            sessionMutex.withLock {
                val client = session ?: throw IllegalStateException(getString(R.string.error_not_connected))
                // A blank password is sent as null.
                client.editChannel(channelId, name, password?.takeIf { it.isNotBlank() }, topic)
            }
            true
        }.onFailure { reportActionError(it) }.getOrDefault(false)
    }
}
