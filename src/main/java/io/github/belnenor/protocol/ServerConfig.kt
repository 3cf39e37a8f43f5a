package io.github.belnenor.protocol

/** What a connect needs: the server endpoint, the own nickname, passwords and an optional SOCKS5 proxy. */
data class ServerConfig(
    val host: String,
    val port: Int = DEFAULT_TS3_PORT,
    val nickname: String,
    val password: String = "",
    val privilegeKey: String = "",
    val explicitPort: Boolean = false,
    val proxyHost: String = "",
    val proxyPort: Int = 0,
    val proxyUsername: String = "",
    val proxyPassword: String = "",
    val allowVanillaTeamSpeak: Boolean = false,
    val forumUsername: String? = null,
    val forumPassword: String? = null,
    val greenTeaSpeak: GreenTeaSpeakOptions = GreenTeaSpeakOptions(),
) {
    /** Host and port as [effectiveServerAddress] resolves them (a port in [host] wins); nickname trimmed. */
    fun normalized(): ServerConfig {
        val address = effectiveServerAddress(host, port, explicitPort)
        return copy(
            host = address.host,
            port = address.port,
            nickname = nickname.trim(),
            explicitPort = address.explicitPort,
        )
    }

    /** The first failing field name of the normalized copy, or null; the nickname must be 3 to 30 characters. */
    fun validationError(): String? {
        val self = normalized()
        return when {
            self.host.isBlank() -> "host"
            self.port !in 1..65535 -> "port"
            self.nickname.length !in 3..30 -> "nickname"
            else -> null
        }
    }
}
