package io.github.belnenor.app

import io.github.belnenor.protocol.ServerConfig

/** The connect form: the fields as typed; [submitted] is set once a connect was tried with them. */
data class ConnectionFormState(
    val host: String = "",
    val port: String = "9987",
    val nickname: String = "",
    val password: String = "",
    val privilegeKey: String = "",
    val submitted: Boolean = false,
    val explicitPort: Boolean = false,
) {
    /** The normalized config, or null while a field fails [ServerConfig.validationError]. */
    fun toServerConfigOrNull(): ServerConfig? =
        ServerConfig(
            host = host,
            port = port.toIntOrNull() ?: 0,
            nickname = nickname,
            password = password,
            privilegeKey = privilegeKey,
            explicitPort = explicitPort,
        ).normalized().takeIf { it.validationError() == null }
}
