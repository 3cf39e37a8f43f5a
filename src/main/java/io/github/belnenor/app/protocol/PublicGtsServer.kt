/*
 * Describes one public server entry; only name and host must be given, while other fields default
 * to DEFAULT_TS3_PORT, empty text or null.
 */
package io.github.belnenor.app.protocol

import io.github.belnenor.protocol.DEFAULT_TS3_PORT

/**
 * Public TeamSpeak GTS server data model.
 */
data class PublicGtsServer(
    val name: String,
    val host: String,
    val port: Int = DEFAULT_TS3_PORT,
    val description: String = "",
    val clientsOnline: Int? = null,
    val maxClients: Int? = null,
    val hasPassword: Boolean? = null,
    val region: String? = null
) {
    /**
     * Rebuilt on each read as host, colon, port.
     */
    val addressLabel: String
        get() = "$host:$port"
}
