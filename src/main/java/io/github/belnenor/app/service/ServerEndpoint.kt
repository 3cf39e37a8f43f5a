package io.github.belnenor.app.service

import io.github.belnenor.app.settings.SavedServer
import io.github.belnenor.protocol.ServerConfig

/**
 * The (host, port) identity of a TeamSpeak server. The rules for what counts as "the same
 * server" are kept in this one place.
 */
data class ServerEndpoint(val host: String, val port: Int) {

    /**
     * Matching is host-case-insensitive: "sub.example.com" and "SUB.example.com" are the same
     * server, and a DNS name is not case-sensitive.
     */
    fun matches(host: String?, port: Int?): Boolean =
        host != null && port != null &&
            this.host.equals(host, ignoreCase = true) && this.port == port

    /**
     * Prefer this to ==, because data-class equality compares host case-sensitively, so "A.com"
     * and "a.com" would differ.
     */
    fun matches(other: ServerEndpoint): Boolean = matches(other.host, other.port)

    /** Stable, host-case-insensitive key for the server. */
    val streamKey: String get() = "${host.lowercase()}:$port"

    /** Display label — the port is only shown when it isn't the TeamSpeak default. */
    val label: String get() = if (port == DEFAULT_PORT) host else "$host:$port"

    companion object {
        const val DEFAULT_PORT = 9987

        /**
         * The host is trimmed so stray whitespace doesn't make the same server fail to match; the
         * port is taken as given.
         */
        fun from(config: ServerConfig): ServerEndpoint =
            ServerEndpoint(config.host.trim(), config.port)

        fun from(server: SavedServer): ServerEndpoint =
            ServerEndpoint(server.host.trim(), server.port)
    }
}
