package io.github.belnenor.protocol

/**
 * Per-session connection quality surfaced by the protocol core.
 *
 * Null fields mean the metric is not available, not that it is zero.
 */
data class ConnectionQualitySnapshot(
    val pingMs: Int? = null,
    val packetLossPercent: Float? = null,
    val jitterMs: Int? = null,
)
