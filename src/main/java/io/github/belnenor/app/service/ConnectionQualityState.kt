package io.github.belnenor.app.service

/** The last connection quality sample; null means not measured. */
data class ConnectionQualityState(
    val pingMs: Int? = null,
    val packetLossPercent: Float? = null,
    val jitterMs: Int? = null,
)
