package io.github.belnenor.protocol

/**
 * Snapshot of the connection state published by the protocol core.
 */
data class ConnectionStatus(
    val phase: ConnectionPhase = ConnectionPhase.DISCONNECTED,
    /** Optional human-readable detail. */
    val detail: String? = null,
    val retryable: Boolean = false,
    /** Optional reason ID attached to [phase]. */
    val reasonId: Int? = null,
)
