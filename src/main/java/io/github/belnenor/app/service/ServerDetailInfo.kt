package io.github.belnenor.app.service

/** What the server info dialog shows. */
data class ServerDetailInfo(
    val name: String,
    val host: String,
    val uptimeSeconds: Long?,
    val slotsOnline: Int,
    val slotsMax: Int,
    val pingMs: Int?,
    val packetLossPercent: Float?,
    val codec: String,
    val region: String,
    val securityLevel: Int?,
    val platform: String,
    val version: String,
)
