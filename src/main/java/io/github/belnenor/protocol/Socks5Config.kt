/*
 * Holds a SOCKS5 proxy endpoint and builds one from server settings, giving null unless the
 * trimmed host is non-blank and the port is in 1..65535.
 */
package io.github.belnenor.protocol

/** SOCKS5 proxy endpoint with optional credentials. */
data class Socks5Config(
    val host: String,
    val port: Int,
    val username: String = "",
    val password: String = "",
) {
    /**
     * Trims only host and username; the password stays as given.
     */
    fun normalized(): Socks5Config = copy(
        host = host.trim(),
        username = username.trim(),
    )

    fun isValid(): Boolean = host.isNotBlank() && port in 1..65535
}

fun ServerConfig.proxyConfig(): Socks5Config? {
    val host = proxyHost.trim()
    if (host.isBlank() || proxyPort !in 1..65535) return null
    return Socks5Config(
        host = host,
        port = proxyPort,
        username = proxyUsername,
        password = proxyPassword,
    ).normalized().takeIf { it.isValid() }
}
