package io.github.belnenor.app.protocol

import io.github.belnenor.protocol.DEFAULT_TS3_PORT

/** Single hosting entry. */
data class HosterServer(
    val name: String,
    val ownerName: String,
    val host: String = "",
    val port: Int = DEFAULT_TS3_PORT,
    val clientsOnline: Int? = null,
    val maxClients: Int? = null,
    val running: Boolean? = null,
    /** Per-server id; null when the payload did not expose one. */
    val id: String? = null,
    val canControl: Boolean = false,
    val uptimeSeconds: Long? = null,
    val restartAtEpochMs: Long? = null,
    /** Logs URL from the payload; null when never observed. */
    val logsUrl: String? = null,
) {
    /** The explicit logs URL, or one built from [id]; null when neither is available. */
    fun resolvedLogsUrl(): String? =
        logsUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: id?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { "${HosterControlApi.PANEL_URL}?action=log&id=$it" }

    /**
     * Blank or whitespace-only host gives "", otherwise trimmed host plus port, e.g. host " h "
     * and port 9987 give "h:9987".
     */
    val addressLabel: String
        get() {
            val cleanHost = host.trim()
            return if (cleanHost.isEmpty()) "" else "$cleanHost:$port"
        }

    val canConnect: Boolean
        get() = host.isNotBlank()

    /**
     * Prefers the trimmed id, then the lowercased address, then the lowercased name, so entries
     * with no id and no host share a key when their names match.
     */
    val controlKey: String
        get() = id?.trim()?.takeIf { it.isNotEmpty() }
            ?: addressLabel.lowercase().ifBlank { name.lowercase() }
}
