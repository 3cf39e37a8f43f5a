/*
 * Holds one saved server entry with connection, identity and proxy fields, plus derived text for
 * the list and the address field. normalized() cleans the input: the host may be a server link
 * whose nickname, password and port flag override the typed values. Endpoint matching and
 * validation both run on the normalized copy rather than on the raw fields.
 */
package io.github.belnenor.app.settings

import io.github.belnenor.protocol.formatServerAddress
import io.github.belnenor.protocol.effectiveServerAddress
import io.github.belnenor.protocol.parseGts2ServerUri
import java.util.UUID

private const val DEFAULT_PORT = 9987
private const val DEFAULT_NICKNAME = "GreenTea Android"

data class SavedServer(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val host: String,
    val port: Int = DEFAULT_PORT,
    val nickname: String = DEFAULT_NICKNAME,
    val password: String = "",
    val privilegeKey: String = "",
    val explicitPort: Boolean = false,
    val hasConnectedBefore: Boolean = false,
    val tokenPromptDismissed: Boolean = false,
    val privilegeTokenUsed: Boolean = false,
    val proxyHost: String = "",
    val proxyPort: Int = 0,
    val proxyUsername: String = "",
    val proxyPassword: String = "",
) {

    /** List title: trimmed custom name, or the formatted server address when the name is blank. */
    val displayLabel: String
        get() = name.trim().ifBlank { formatServerAddress(host, port) }

    /** Address field text: `host:port` when a port is pinned, otherwise the formatted server address. */
    val addressInput: String
        get() = if (explicitPort) "$host:$port" else formatServerAddress(host, port)

    /**
     * A link's non-blank nickname or password replaces the stored one; otherwise the stored
     * nickname is trimmed and the password kept unchanged.
     */
    fun normalized(): SavedServer {
        val link = parseGts2ServerUri(host)
        val address = effectiveServerAddress(host, port, explicitPort || link?.explicitPort == true)
        return copy(
            name = name.trim(),
            host = address.host,
            port = address.port,
            nickname = link?.nickname?.takeIf { it.isNotBlank() } ?: nickname.trim(),
            password = link?.password?.takeIf { it.isNotBlank() } ?: password,
            explicitPort = address.explicitPort,
        )
    }

    /**
     * A null or blank host, or a null port, never matches; the host is compared as passed,
     * ignoring case, against the normalized host.
     */
    fun matchesEndpoint(host: String?, port: Int?): Boolean {
        if (host.isNullOrBlank() || port == null) return false
        val self = normalized()
        return self.host.equals(host, ignoreCase = true) && self.port == port
    }

    /**
     * Returns the key of the first failing field, checked in the order host, port, nickname, or
     * null when all pass; both nickname length bounds are inclusive.
     */
    fun validationError(): String? {
        val self = normalized()
        return when {
            self.host.isBlank() -> "host"
            self.port !in 1..65535 -> "port"
            self.nickname.length !in SessionNickname.MIN_LENGTH..SessionNickname.MAX_LENGTH -> "nickname"
            else -> null
        }
    }
}
