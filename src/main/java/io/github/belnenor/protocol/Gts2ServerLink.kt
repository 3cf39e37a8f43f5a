package io.github.belnenor.protocol

/**
 * Server reference with optional nickname and password.
 */
data class Gts2ServerLink(
    val host: String,
    val port: Int = DEFAULT_TS3_PORT,
    val nickname: String? = null,
    val password: String? = null,
    val explicitPort: Boolean = false,
)
